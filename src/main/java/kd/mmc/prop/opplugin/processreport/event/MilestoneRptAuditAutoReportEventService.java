/*
 * Business-event handler that, after process report bills are audited, creates and posts reports
 * for the operations that come before each reported milestone operation. handleEvent loads the
 * audited bills, and handle collects their milestone entries under a technics#sequence#operation
 * key. queryMilestoneOpr then finds, in the matching manufacturing technics, the preceding
 * non-milestone operations back to the previous milestone. It also records which milestone key
 * each of those operations belongs to. milestoneOprAutoPush pushes those operations into new
 * report bills and caps their quantities at the milestone's reported quantity through handleObjs
 * and setSumentry, then submits and audits them. Every push, submit and audit failure is gathered
 * into one message, which is thrown at the end.
 */
package kd.mmc.prop.opplugin.processreport.event;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.mftorder.utils.MPDMMftGenStocksUtils;
import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.mmc.prop.business.helper.WriteRepSubentryBOTPHelper;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * 里程碑工序汇报单自动汇报
 */
public class MilestoneRptAuditAutoReportEventService implements IEventServicePlugin {

    private static final Log logger = LogFactory.getLog(MilestoneRptAuditAutoReportEventService.class);

    /**
     * Only EntityEvent instances whose operation is "audit" are processed, and the event id is
     * returned in every case. Business keys that do not parse become 0 through NumberUtils.toLong,
     * and duplicates collapse in the Set.
     */
    @Override
    public Object handleEvent(KDBizEvent kdBizEvent) {
        if (kdBizEvent instanceof EntityEvent) {
            EntityEvent e = (EntityEvent) kdBizEvent;
            List<String> businessKeys = e.getBusinesskeys();
            String operation = e.getOperation();
            if ("audit".equals(operation)) {
                long start = System.currentTimeMillis();
                //工序汇报单审核后自动汇报
                // 获取每张工序汇报单id
                Set<Long> billIds = businessKeys.stream().map(NumberUtils::toLong).collect(Collectors.toSet());
                // 获取工序汇报单
                QFilter[] idQf = new QFilter[]{new QFilter("id", "in", billIds)};
                // These are only the fields that handle reads: the transaction type flag, the
                // charge-off flag and, per summary entry, the milestone flag, technics, sequence,
                // operation number, operation entry and base quantity.
                String selects = "id,transactiontype,ischargeoff,sumentry.id,ismilestoneprocess,mfttechnics,processseq," +
                        "oprno,oprentryid,oprentry,completbaseqty";
                DynamicObject[] rptBills = BusinessDataServiceHelper.load("prop_processreportbill", selects, idQf);
                handle(rptBills);
                logger.info("里程碑工序汇报审核总耗时：" + (System.currentTimeMillis() - start));
            }
        }
        // The return value does not depend on whether any bill was processed.
        return kdBizEvent.getEventId();
    }

    /**
     * 收集里程碑工序汇报信息，并下推前置工序汇报单
     */
    private void handle(DynamicObject[] rptBills) {
        // Keyed by technics number + "#" + parent sequence + "#" + operation number, holding the audited
        // milestone report entries for that operation.
        Map<String, List<ProcessReportData>> processInfoMap = new HashMap<>(16);
        // Maps each technics number to the set of "sequence#operation" pairs reported against it,
        // which queryMilestoneOpr uses to pick the operations to scan in each technics.
        Map<String, Set<String>> oprEntryMap = new HashMap<>(16);
        // Operation entry ids of all reported milestone entries, used only to select which
        // technics to load.
        Set<Long> oprEntryIds = new HashSet<>(16);
        for (DynamicObject processReport : rptBills) {
            DynamicObject transactionType = processReport.getDynamicObject("transactiontype");
            // Only non-charge-off bills whose transaction type is marked as preceding-process take
            // part; bills without a transaction type are skipped.
            if (null != transactionType && transactionType.getBoolean("isprecedingprocess") &&
                    !processReport.getBoolean("ischargeoff")) {
                DynamicObjectCollection sumentrys = processReport.getDynamicObjectCollection("sumentry");
                for (DynamicObject sumentry : sumentrys) {
                    if (sumentry.getBoolean("ismilestoneprocess")) {
                        String mfttechnicsNo = sumentry.getString("mfttechnics");
                        String processseq = sumentry.getString("processseq");
                        String oprno = sumentry.getString("oprno");
                        String keyInfo = getKeyInfo(mfttechnicsNo, processseq, oprno);

                        // 工序汇报单信息
                        ProcessReportData md = new ProcessReportData(processReport.getLong("id"),
                                sumentry.getLong("id"), sumentry.getBigDecimal("completbaseqty"));
                        // 保存关联的制造工艺、 父工序+工序号
                        if (oprEntryMap.containsKey(mfttechnicsNo)) {
                            // Because this is a set, two bills reporting the same milestone
                            // operation lead to only one scan of that operation.
                            oprEntryMap.get(mfttechnicsNo).add(processseq + "#" + oprno);
                        } else {
                            oprEntryMap.put(mfttechnicsNo, Sets.newHashSet(processseq + "#" + oprno));
                        }
                        // 保存关联的制造工艺、 父工序+工序号的工序汇报单信息
                        if (processInfoMap.containsKey(keyInfo)) {
                            // Several audited bills for the same milestone key pile up here, but
                            // handleObjs reads only the first element of the list.
                            processInfoMap.get(keyInfo).add(md);
                        } else {
                            processInfoMap.put(keyInfo, Lists.newArrayList(md));
                        }
                        // The operation entry id is read as a string and parsed, so a missing or
                        // non-numeric value throws NumberFormatException.
                        oprEntryIds.add(Long.parseLong(sumentry.getString("oprentry.id")));
                    }
                }
            }
        }

        // When no milestone entry qualifies, no technics is loaded and nothing is pushed.
        if (!oprEntryIds.isEmpty()) {
            Map<String, String> manftechInfoMap = new HashMap<>(16);
            // manftechInfoMap is filled as a side effect and maps each operation to be pushed to
            // its milestone's key.
            Map<Long, Set<Long>> idEntryIdMap = queryMilestoneOpr(oprEntryIds, oprEntryMap, manftechInfoMap);
            if (idEntryIdMap.size() > 0) {
                long pushStart = System.currentTimeMillis();
                milestoneOprAutoPush(idEntryIdMap, processInfoMap, manftechInfoMap);
                logger.info("里程碑工序汇报下推总耗时：" + (System.currentTimeMillis() - pushStart));
            }
        }
    }

    /**
     * 获取制造工艺 工序汇报单关联工序主键
     */
    private String getKeyInfo(String mfttechnicsNo, String processseq, String oprno) {
        // For example, technics "T1", sequence "1" and operation "30" give "T1#1#30". The same
        // format keys both processInfoMap and manftechInfoMap.
        return mfttechnicsNo + "#" + processseq + "#" + oprno;
    }

    /**
     * 查询需要自动下推的里程碑工序 返回制造工艺 需要自动下推的里程碑工序
     */
    private Map<Long, Set<Long>> queryMilestoneOpr(Set<Long> oprEntryIds,
                                                   Map<String, Set<String>> oprEntryMap,
                                                   Map<String, String> manftechInfoMap) {
        // 制造工艺关联的里程碑工序
        Map<Long, Set<Long>> idEntryIdMap = new HashMap<>(16);
        // This loads the technics bills that own any of the reported operation entries, with the
        // fields needed to walk their operation list.
        DynamicObject[] manftechs = BusinessDataServiceHelper.load("prop_manftech",
                "id,billno,oprentryentity.id,oprentryentity.oprparent,oprentryentity.oprno,oprentryentity.ismilestoneprocess",
                new QFilter[]{new QFilter("oprentryentity.id", "in", oprEntryIds)});
        for (DynamicObject manftech : manftechs) {
            String billno = manftech.getString("billno");
            // A technics counts only when its billno equals a technics value read from the report
            // entries.
            if (oprEntryMap.containsKey(billno)) {
                Set<String> entryInfos = oprEntryMap.get(billno);
                for (String entryInfo : entryInfos) {
                    String rptOprparent = entryInfo.split("#")[0];
                    // Operation numbers are compared as integers, so values such as "10" and "9"
                    // order numerically; a non-numeric number throws.
                    int rptOprno = Integer.parseInt(entryInfo.split("#")[1]);
                    DynamicObjectCollection oprEntryCols = manftech.getDynamicObjectCollection("oprentryentity");
                    // The list is sorted in place by operation number, from high to low, so the
                    // walk starts next to the milestone and moves backwards. It is re-sorted for
                    // each reported pair.
                    Collections.sort(oprEntryCols,
                            Comparator.comparing((DynamicObject o) -> o.getInt("oprno")).reversed());

                    for (DynamicObject oprEntry : oprEntryCols) {
                        String oprparentStr = oprEntry.getString("oprparent");
                        String oprnoStr = oprEntry.getString("oprno");
                        int oprno = Integer.parseInt(oprnoStr);
                        // Only operations with the same parent sequence and a smaller number are
                        // considered. Example: operations 10, 20, 30 (milestone), 40 and 50, with
                        // a milestone report at 50. The walk visits 50 (not smaller, skipped),
                        // adds 40 and stops at 30. Operations under other parents are skipped
                        // without ending the walk.
                        if (oprparentStr.equals(rptOprparent) && oprno < rptOprno) {
                            // The previous milestone ends the walk, so its own operations and
                            // earlier ones are never pushed again.
                            if (oprEntry.getBoolean("ismilestoneprocess")) {
                                // 遇到里程碑往前跳出循环
                                break;
                            }
                            if (idEntryIdMap.containsKey(manftech.getLong("id"))) {
                                idEntryIdMap.get(manftech.getLong("id")).add(oprEntry.getLong("id"));
                            } else {
                                idEntryIdMap.put(manftech.getLong("id"),
                                        Sets.newHashSet(oprEntry.getLong("id")));
                            }
                            // Links the preceding operation's key to the milestone's key, so
                            // handleObjs can find the reported milestone quantity for each
                            // generated entry.
                            manftechInfoMap.put(getKeyInfo(billno, oprparentStr, oprnoStr),
                                    getKeyInfo(billno, rptOprparent, entryInfo.split("#")[1]));
                        }
                    }
                }
            }
        }
        return idEntryIdMap;
    }

    /**
     * 里程碑汇报单自动下推及提交流程
     */
    private void milestoneOprAutoPush(Map<Long, Set<Long>> idEntryIdMap,
                                      Map<String, List<ProcessReportData>> processInfoMap,
                                      Map<String, String> manftechInfoMap) {
        // 制造工艺里程碑工序单据转换
        PushArgs pushArgs = new PushArgs();
        // Converts technics operation rows into process report bills with a fixed conversion rule,
        // with rights assumed and a conversion report built.
        pushArgs.setSourceEntityNumber("prop_manftech");
        pushArgs.setTargetEntityNumber("prop_processreportbill");
        pushArgs.setHasRight(true);
        pushArgs.setRuleId("1936909675832332288");
        // The conversion report supplies the per-bill failure messages read below.
        pushArgs.setBuildConvReport(true);
        List<ListSelectedRow> needPushRows = new ArrayList<>(16);
        // Each preceding operation becomes its own selected row on the entry "oprentryentity", so
        // one technics can give several rows.
        for (Map.Entry<Long, Set<Long>> entry : idEntryIdMap.entrySet()) {
            for (Long entryId : entry.getValue()) {
                ListSelectedRow srcBill = new ListSelectedRow(entry.getKey());
                srcBill.setEntryEntityKey("oprentryentity");
                srcBill.setEntryPrimaryKeyValue(entryId);
                needPushRows.add(srcBill);
            }
        }
        pushArgs.setSelectedRows(needPushRows);

        // 执行下推
        ConvertOperationResult pushResult = ConvertServiceHelper.push(pushArgs);
        StringBuilder errMessage = new StringBuilder();
        // If the whole push fails, only its message is recorded, and only when it is not blank. No
        // bills are processed further.
        if (!pushResult.isSuccess()) {
            if (StringUtils.isNotBlank(pushResult.getMessage())) {
                errMessage.append(ResManager.loadKDString("里程碑工序自动汇报下推失败:", "MilestoneRptAuditAutoReportEventService_0",
                        "mmc-prop-opplugin", new Object[0]))
                        .append(pushResult.getMessage()).append("\n");
            }
        } else {
            // A push can succeed overall while some source rows are filtered out. Their bill
            // numbers and reasons are collected here.
            for (SourceBillReport billReport : pushResult.getBillReports()) {
                if (StringUtils.isNotBlank(billReport.getFailMessage())) {
                    errMessage.append(billReport.getBillNo()).append(billReport.getFailMessage()).append("\n");
                }
            }
            // The explanatory prefix is added only once, in front of all the collected row
            // failures.
            if (errMessage.length() > 0) {
                errMessage.insert(0, ResManager.loadKDString("里程碑工序自动汇报下推成功但是存在不满足条件的分录已过滤，原因:",
                        "MilestoneRptAuditAutoReportEventService_1", "mmc-prop-opplugin", new Object[0]));
            }

            MainEntityType targetMainType = EntityMetadataCache.getDataEntityType("prop_processreportbill");
            // The generated bills are loaded as target-type objects. handleObjs adjusts them in
            // memory before anything is saved.
            List<DynamicObject> targetBillObjs = pushResult.loadTargetDataObjects(BusinessDataReader::loadRefence,
                    targetMainType);

            if (!targetBillObjs.isEmpty()) {
                // 自动提交完工汇报单
                handleObjs(targetBillObjs, processInfoMap, manftechInfoMap);
                // The same option set is used for both submit and audit.
                OperateOption option = createOperateOption();
                long submitStart = System.currentTimeMillis();
                // This submits all remaining generated bills in one call; a failure adds the
                // result message and every error or validation message.
                OperationResult submitResult = OperationServiceHelper.executeOperate("submit",
                        "prop_processreportbill", targetBillObjs.toArray(new DynamicObject[0]),
                        option);
                logger.info("里程碑工序自动汇报提交耗时：" + (System.currentTimeMillis() - submitStart));
                if (!submitResult.isSuccess()) {
                    errMessage.append(String.format(ResManager.loadKDString("里程碑工序自动汇报提交失败：%s","MilestoneRptAuditAutoReportEventService_2", "mmc-prop-opplugin", new Object[0]),
                            getErrDetail(submitResult)));
                }
                // Only the bills that submitted successfully are audited, so a partial submit
                // still audits the rest.
                if (submitResult.getSuccessPkIds().size() > 0) {
                    // 自动审核汇报单
                    long auditStart = System.currentTimeMillis();
                    OperationResult auditResult = OperationServiceHelper.executeOperate("audit",
                            "prop_processreportbill", submitResult.getSuccessPkIds().toArray(), option);
                    logger.info("里程碑工序自动汇报审核耗时：" + (System.currentTimeMillis() - auditStart));
                    if (!auditResult.isSuccess()) {
                        errMessage.append(String.format(ResManager.loadKDString("里程碑工序自动汇报审核失败：%s", "MilestoneRptAuditAutoReportEventService_3", "mmc-prop-opplugin", new Object[0]),
                                getErrDetail(auditResult)));
                    }
                }
            }
        }

        // The exception is thrown after any successful submits and audits have already run, so
        // they are not reverted by this method.
        if (null != errMessage && !"null".equals(errMessage.toString()) && !"".equals(errMessage.toString())) {
            throw new KDBizException(errMessage.toString());
        }
    }

    /**
     * 设置加工汇报单实际值
     */
    private void handleObjs(List<DynamicObject> targetBillObjs, Map<String, List<ProcessReportData>> processInfoMap,
                            Map<String, String> manftechInfoMap) {
        // 需要复制的对象
        List<DynamicObject> copyDyms = new ArrayList<>(16);
        // 删除的对象
        List<DynamicObject> deleteDyms = new ArrayList<>(16);
        // Only generated bills with a preceding-process transaction type are adjusted; the others
        // keep their pushed values.
        for (DynamicObject processReport : targetBillObjs) {
            DynamicObject transactionType = processReport.getDynamicObject("transactiontype");
            if (null != transactionType && transactionType.getBoolean("isprecedingprocess")) {
                DynamicObjectCollection sumentrys = processReport.getDynamicObjectCollection("sumentry");
                for (DynamicObject sumentry : sumentrys) {
                    // Milestone entries in a generated bill keep their pushed quantities.
                    if (sumentry.getBoolean("ismilestoneprocess")) {
                        continue;
                    }
                    String mfttechnicsNo = sumentry.getString("mfttechnics");
                    String processseq = sumentry.getString("processseq");
                    String oprno = sumentry.getString("oprno");
                    String keyInfo = getKeyInfo(mfttechnicsNo, processseq, oprno);
                    // Two lookups lead from the generated entry's key to its milestone key, and
                    // from there to the milestone report data collected in handle.
                    List<ProcessReportData> processReportDataList = processInfoMap.get(manftechInfoMap.get(keyInfo));
                    // 需要使用分录基本数量
                    String completbaseqtyStr = sumentry.getBigDecimal("completbaseqty").toString();
                    String completqtyStr = sumentry.getBigDecimal("completqty").toString();
                    // Only the first milestone report recorded for that key supplies the quantity
                    // and the link ids.
                    ProcessReportData collInfo = processReportDataList.get(0);
                    // 基本数量为0 则删除
                    BigDecimal allQty = new BigDecimal(completbaseqtyStr);
                    // A generated bill with a zero base quantity is removed before submit. It also
                    // stops the scan of that bill's remaining entries, and this check keeps the
                    // divisor in setSumentry from being zero.
                    if (allQty.compareTo(BigDecimal.ZERO) == 0) {
                        deleteDyms.add(processReport);
                        break;
                    }
                    // The base quantity is the smaller of the generated quantity and the
                    // milestone's reported quantity. Example: generated 100 with milestone 60
                    // gives 60; generated 40 with milestone 60 gives 40.
                    if (allQty.compareTo(collInfo.getBaseqty()) >= 0) {
                        setSumentry(sumentry, collInfo, collInfo.getBaseqty(), completbaseqtyStr, completqtyStr);
                    } else {
                        setSumentry(sumentry, collInfo, allQty, completbaseqtyStr, completqtyStr);
                    }
                }
            }
        }
        if (!copyDyms.isEmpty()) {
            targetBillObjs.addAll(copyDyms);
        }
        if (!deleteDyms.isEmpty()) {
            // Zero-quantity bills are dropped from the list that milestoneOprAutoPush then
            // submits.
            targetBillObjs.removeAll(deleteDyms);
        }

        // The formula runs on the bills that remain, so each actual quantity follows the capped
        // entry values.
        for (DynamicObject targetBillObj : targetBillObjs) {
            DynamicObjectCollection sumEntrys = targetBillObj.getDynamicObjectCollection("sumentry");
            for (DynamicObject entry : sumEntrys) {
                DynamicObjectCollection repSubentrys = entry.getDynamicObjectCollection("repsubentryentity");
                for (DynamicObject repSubentry : repSubentrys) {
                    // If a formula throws, the sub-entry keeps its previous actual quantity and
                    // processing goes on.
                    try {
                        repSubentry.set("repactualqty", WriteRepSubentryBOTPHelper.runFormula(repSubentry));
                    } catch (Exception ex) {
                        // 公式计算失败时忽略
                    }
                }
            }
        }
    }

    /**
     * 设置分录数量
     */
    private void setSumentry(DynamicObject sumentry, ProcessReportData collInfo, BigDecimal baseQtyInfo,
                             String completbaseqtyStr, String completqtyStr) {
        // The base quantity fields and the unit quantity fields are set together so they stay
        // consistent.
        sumentry.set("qualifybaseqty", baseQtyInfo);
        sumentry.set("completbaseqty", baseQtyInfo);
        DynamicObject oprunit = sumentry.getDynamicObject("oprunit");
        int precision = oprunit.getInt("precision");
        int roundType = MPDMMftGenStocksUtils.getRoundType(oprunit);
        // The unit quantity keeps the generated entry's unit-to-base ratio. Example: base 60,
        // original completqty 10 and completbaseqty 100 give 60 × 10 / 100 = 6. The result is
        // rounded to the operation unit's precision and round type.
        BigDecimal desQtyConv = baseQtyInfo.multiply(new BigDecimal(completqtyStr))
                .divide(new BigDecimal(completbaseqtyStr), precision, roundType);
        sumentry.set("qualifyqty", desQtyConv);
        sumentry.set("completqty", desQtyConv);
        // Links the generated entry back to the milestone report bill and entry it was derived
        // from.
        sumentry.set("processid", collInfo.getProcessId());
        sumentry.set("processentryid", collInfo.getProcessEntryId());
    }

    /**
     * 获取错误详细信息
     */
    private String getErrDetail(OperationResult optResult) {
        StringBuilder errDetail = new StringBuilder();
        // This builds the operation message followed by every error or validation message, each
        // ending in a newline.
        errDetail.append(optResult.getMessage()).append('\n');
        for (IOperateInfo errInfo : optResult.getAllErrorOrValidateInfo()) {
            errDetail.append(errInfo.getMessage()).append('\n');
        }
        return errDetail.toString();
    }

    /**
     * 设置单据操作参数
     */
    private OperateOption createOperateOption() {
        // Flags are passed as string values: ignorewarn, ignoreinteraction and ishasright are
        // true, strictvalidation is false, and ignoreValidation is true. They are used for both
        // submit and audit.
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("ignorewarn", String.valueOf(true));
        operateOption.setVariableValue("ignoreinteraction", String.valueOf(true));
        operateOption.setVariableValue("strictvalidation", String.valueOf(false));
        operateOption.setVariableValue("ishasright", String.valueOf(true));
        operateOption.setVariableValue("ignoreValidation", String.valueOf(true));
        return operateOption;
    }
}
