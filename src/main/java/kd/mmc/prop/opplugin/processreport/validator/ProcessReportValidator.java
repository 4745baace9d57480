/*
 * Checks process report documents on submit, audit and unaudit by comparing each report entry
 * ("sumentry") with the flow process plan row it reports on and the production order entry it
 * references. validate first collects process entry ids and order entry ids from every document.
 * It then runs one batched plan lookup, plus one batched order lookup for audit only, and hands
 * each document to the check for the current operation key. Rule breaks are recorded as errors,
 * while an early actual start time and plan or order state problems found on audit are recorded as
 * warnings. checkEntryStatus is static and returns its messages instead of recording them, so the
 * caller picks their severity.
 */
package kd.mmc.prop.opplugin.processreport.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.enums.OperateEnum;
import kd.bd.mpdm.common.utils.AcctOrgCloseDateUtil;
import kd.bd.mpdm.common.utils.CheckManuOrderUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.AbstractValidator;
import kd.mmc.prop.common.mftorder.utils.QueryOrderUtil;
import kd.mmc.prop.common.utils.PropGetOpentryUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 流转工序汇报数据校验
 */
public class ProcessReportValidator extends AbstractValidator {

    /**
     * The operation key comes from the option variable "operatekey". Ids are gathered up front so
     * each lookup runs once per batch rather than once per entry.
     */
    @Override
    public void validate() {
        // 获取当前操作
        String operate = this.getOption().getVariableValue("operatekey");
        // 工序汇报单内所有的工序分录ID
        Set<Long> oprEntryIds = new HashSet<>(16);
        // 工序汇报单内所有的生产订单分录ID
        Set<Long> orderEntryIds = new HashSet<>(16);
        for (int i = 0; i < this.dataEntities.length; ++i) {
            DynamicObject dataEntity = this.dataEntities[i].getDataEntity();
            // 汇报单分录
            DynamicObjectCollection sumentitys = dataEntity.getDynamicObjectCollection("sumentry");
            for (DynamicObject obj : sumentitys) {
                // Every entry adds its process entry id here, whether or not it references an
                // order entry; this set is the key set of the plan lookup.
                oprEntryIds.add(PropGetOpentryUtils.getOprentryId(obj));
                if (obj.getDynamicObject("manufactureentryid") != null) {
                    orderEntryIds.add(obj.getDynamicObject("manufactureentryid").getLong("id"));
                }
            }
        }
        // 该汇报单中的工序在流转工序计划的相关信息
        Map<Long, Map<String, Object>> manftechByEntryId = new HashMap<>(16);
        // The plan lookup runs only when at least one entry references an order entry. Otherwise
        // the map stays empty, every plan lookup below returns null, and the plan-based checks are
        // skipped.
        if (CollectionUtils.isNotEmpty(orderEntryIds)) {
            manftechByEntryId = QueryOrderUtil.getManftechByEntryId(oprEntryIds);
        }
        Map<Long, Map<String, Object>> orderByEntryId = new HashMap<>(16);
        // operate must be non-null, because a switch on a null String throws NullPointerException.
        // Keys other than the three cases run no checks.
        switch (operate) {
            case "submit":
                for (int i = 0; i < this.dataEntities.length; ++i) {
                	// 提交校验
                    submitCheck(i, operate, manftechByEntryId);
                }
                break;
            case "audit":
                // Order details are needed only by checkEntryStatus, which only the audit path
                // calls, so this lookup happens only here.
                if (CollectionUtils.isNotEmpty(orderEntryIds)) {
                    orderByEntryId = QueryOrderUtil.getOrderByEntryId(orderEntryIds);
                }
                for (int i = 0; i < this.dataEntities.length; ++i) {
                	// 审核校验
                    auditCheck(i, manftechByEntryId, orderByEntryId);
                }
                break;
            case "unaudit":
                for (int i = 0; i < this.dataEntities.length; ++i) {
                	// 反审核校验
                    checkAcctOrgCloseDate(i, operate);
                    // The close-date check and the entry checks both run, so one document can
                    // collect messages from both.
                    unauditCheck(i, manftechByEntryId);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Runs the audit checks for one document. Each entry with a process entry id gets plan checks
     * chosen by its confirmed status, then checks on its order entry.
     */
    private void auditCheck(int i, Map<Long, Map<String, Object>> manftechByEntryId,
            Map<Long, Map<String, Object>> orderByEntryId) {
        DynamicObject obj = this.dataEntities[i].getDataEntity();
        for (DynamicObject sumentry : obj.getDynamicObjectCollection("sumentry")) {
            String entryPkvalue = PropGetOpentryUtils.getOprentryIdStr(sumentry);
            // Entries without a process entry id are skipped completely, including the order
            // status check below.
            if (StringUtils.isNotBlank(entryPkvalue)) {
                // 该汇报分录对应的流转工序计划信息
                Map<String, Object> manftechEntry = manftechByEntryId.get(Long.valueOf(entryPkvalue));
                // 完工报工校验
                if (kd.bos.dataentity.utils.StringUtils.equals("10070", sumentry.getString("confirmoprstatus"))
                        && MapUtils.isNotEmpty(manftechEntry)) {
                    // 当前工序流转工序计划中的下达数量<=工序合格数量
                    if (((BigDecimal)manftechEntry.get("oprentryentity.oprqty")).compareTo((BigDecimal)manftechEntry.get("oprentryentity.oprtotalqualifiedqty")) <= 0) {
                        // Status "10070" with planned quantity at or below the qualified total
                        // counts as finished. For example, oprqty 100 with 100 qualified gives
                        // compareTo 0, so "row_finish" applies; with 80 qualified it is
                        // "row_start".
                        List<String> error = checkEntryStatus("row_finish", manftechEntry, orderByEntryId);
                        for (String err : error) {
                            // Messages from checkEntryStatus are warnings, so the user can confirm
                            // and continue.
                            this.addWarningMessage(this.dataEntities[i], err);
                        }
                        
                    }else {
                        List<String> error = checkEntryStatus("row_start", manftechEntry, orderByEntryId);
                        for (String err : error) {
                            this.addWarningMessage(this.dataEntities[i], err);
                        }
                    }
                    //无需处理校验
                } else if (kd.bos.dataentity.utils.StringUtils.equals("10080", sumentry.getString("confirmoprstatus"))
                        && MapUtils.isNotEmpty(manftechEntry)) {
                    // "donothing_finish" matches no case in checkEntryStatus's switch, so only the
                    // approval and void checks apply.
                    List<String> error = checkEntryStatus("donothing_finish", manftechEntry, orderByEntryId);
                    for (String err : error) {
                        this.addWarningMessage(this.dataEntities[i], err);
                    }
                }
                // 开工时间校验并提示，生产订单当前分录业务状态A
                DynamicObject orderEntry = sumentry.getDynamicObject("manufactureentryid");
                // An order entry whose bizstatus is not "A" blocks the audit. The start-time
                // comparison runs only when the status is "A".
                if (orderEntry != null) {
                    if (!"A".equals(orderEntry.getString("bizstatus"))) {
                        this.addErrorMessage(this.dataEntities[i],
                                String.format(ResManager.loadKDString("生产工单[%1$s]第[%2$s]行的业务状态不为正常，不允许%3$s。",
                                        "ProcessReportValidator_10", "mmc-prop-opplugin", new Object[0]),
                                        orderEntry.getString("headbillno"), orderEntry.get("entryseq"), OperateEnum.getValue("audit")));
                    } else {
                        // 流转工序计划的实际开工时间早于生产工单开工时间时提示
                        if (orderEntry.getDate("startworktime") != null
                                && manftechEntry != null
                                && manftechEntry.get("oprentryentity.actualstarttime") != null
                                && (((Date)manftechEntry.get("oprentryentity.actualstarttime"))
                                        .before(orderEntry.getDate("startworktime")))) {
                            // The warning needs both times present, and the plan's actual start
                            // must be strictly before the order's start work time; equal times
                            // pass.
                            this.addWarningMessage(this.dataEntities[i],
                                    String.format(ResManager.loadKDString("此工序的开工时间早于工单开工时间，是否继续？",
                                            "ProcessReportValidator_15", "mmc-prop-opplugin", new Object[0])));
                        }
                    }
                }
                
            }
        }
    }

    /**
     * Runs the submit checks for one document: staff split totals when checkcoopation is false,
     * then quality organisation and start time for each entry.
     */
    private void submitCheck(final int i, final String operate, Map<Long, Map<String, Object>> manftechByEntryId) {
        final DynamicObject obj = this.dataEntities[i].getDataEntity();
        DynamicObjectCollection sumentrys = obj.getDynamicObjectCollection("sumentry");
        Boolean checkcoopation = obj.getBoolean("checkcoopation");
        // 分工报工校验
        if (checkcoopation == false) {
            // In "qty" mode the child quantities must sum exactly to completqty. compareTo ignores
            // scale, so children of 4 and 6 against a completqty of 10.00 pass.
            if ("qty".equals(obj.getString("staffreport"))) {
                // 查询工序汇报单单据体的子实体
                for (DynamicObject sumentry : sumentrys) {
                    DynamicObjectCollection reportentrys = sumentry.getDynamicObjectCollection("childreportentity");
                    // 如果子实体汇报数量之和不等于汇报数量。
                    if (reportentrys != null && reportentrys.size() != 0) {
                        // Summing from ZERO keeps the reduction defined. An entry with no child
                        // rows is never checked.
                        BigDecimal sumQty = reportentrys.stream()
                                .map(x -> x.getBigDecimal("qtyfield"))
                                .reduce(BigDecimal.ZERO, BigDecimal::add);
                        // One error is added for each failing entry, so a document can carry the
                        // same message more than once.
                        if (sumQty.compareTo(sumentry.getBigDecimal("completqty")) != 0) {
                            this.addErrorMessage(this.dataEntities[i],
                                    String.format(ResManager.loadKDString("对应工序的汇报数量应等于汇报人员数量总和",
                                            "ProcessReportValidator_0", "mmc-prop-opplugin", new Object[0])));
                        }
                    }
                }
            } else if ("cooportion".equals(obj.getString("staffreport"))) {
                // In "cooportion" mode the child proportions must total exactly 100. For example,
                // 30 + 70 passes and 30 + 60 fails.
                for (DynamicObject sumentry : sumentrys) {
                    DynamicObjectCollection reportentrys = sumentry.getDynamicObjectCollection("childreportentity");
                    // 如果人员不为空,汇报比例之和!=100
                    if (reportentrys != null && reportentrys.size() != 0) {
                        BigDecimal sumQty = reportentrys.stream()
                                .map(x -> x.getBigDecimal("proportion"))
                                .reduce(BigDecimal.ZERO, BigDecimal::add);
                        if (sumQty.compareTo(new BigDecimal(100)) != 0) {
                            this.addErrorMessage(this.dataEntities[i],
                                    String.format(ResManager.loadKDString("对应工序的汇报比例之和应等于百分之百",
                                            "ProcessReportValidator_1", "mmc-prop-opplugin", new Object[0])));
                        }
                    }

                }
            }
        }
        // These entry checks run whatever checkcoopation and staffreport hold.
        for (DynamicObject sumentry : sumentrys) {
            // 首检或检验方式不为免检,质检组织必录
            if ((sumentry.getBoolean("firstinspection") || (!"1011".equals(sumentry.getString("inspectiontype"))))
                    && sumentry.get("qualityorg") == null) {
                // A quality organisation is required when first inspection is on or the inspection
                // type is anything other than "1011".
                this.addErrorMessage(this.dataEntities[i],
                        String.format(ResManager.loadKDString("开启首检或检验方式不为免检时，质检组织必录。",
                                "ProcessReportValidator_9", "mmc-prop-opplugin", new Object[0])));
            }
            if (sumentry.getDynamicObject("manufactureentryid") != null) {
                // 开工时间校验并提示
                DynamicObject dynamicObject = sumentry.getDynamicObject("manufactureentryid");
                
                // This is null when the plan lookup was skipped or no plan row exists for the
                // entry, and then no warning can be raised.
                Map<String, Object> map = manftechByEntryId.get(PropGetOpentryUtils.getOprentryId(sumentry));
                if (dynamicObject.getDate("startworktime") != null && map != null && map.get("oprentryentity.actualstarttime") != null
                        && ((Date)map.get("oprentryentity.actualstarttime")).before(dynamicObject.getDate("startworktime"))) {
                    this.addWarningMessage(this.dataEntities[i],
                            String.format(ResManager.loadKDString("此工序的开工时间早于工单开工时间，是否继续？",
                                    "ProcessReportValidator_15", "mmc-prop-opplugin", new Object[0])));
                }
                
            }

        }
        
    }
    /**
     * 核算组织关账日期控制
     * @param i 表单数据包索引
     * @param operateKey 操作标识
     */
    private void checkAcctOrgCloseDate(final int i, final String operateKey) {
        // org must be set on the document. The bill's "bookdate" is compared with the close date
        // of the accounting organisation found from it.
        final DynamicObject obj = this.dataEntities[i].getDataEntity();
        final Date date = AcctOrgCloseDateUtil.getAcctOrgCloseDate(obj.getDynamicObject("org").getLong("id"));
        final Date reportDate = obj.getDate("bookdate");
        // The check uses >= 0, so a bookdate on the close date itself is also blocked. A missing
        // close date or bookdate passes.
        if (date != null && reportDate != null && date.compareTo(reportDate) >= 0) {
            final String acctOrgName = AcctOrgCloseDateUtil.getAcctOrgName(obj.getDynamicObject("org").getLong("id"));
            final String format = ResManager.loadKDString("流程工序汇报单生产组织对应的核算组织(%1$s)已关账，不允许%2$s。",
                    "ProcessReportValidator_2", "mmc-prop-opplugin", new Object[0]);
            // OperateEnum supplies the display name of the operation that goes into the message.
            this.addErrorMessage(this.dataEntities[i], String.format(format, acctOrgName, OperateEnum.getValue(operateKey)));
        }
    }
    
    /**
     * 校验工序是否满足相应的操作
     * @param operateKey 操作标识
     * @param manftechEntry 该分录实体
     * @param orderByEntryId 该分录的订单信息
     * @return 错误信息集合
     */
    public static List<String> checkEntryStatus(String operateKey, Map<String, Object> manftechEntry,
            Map<Long, Map<String, Object>> orderByEntryId) {
        // Builds the plan and order messages for one plan row. operateKey picks the order status
        // check, and manftechEntry must be non-null.
        List<String> errors = new ArrayList<>();
        // 状态不为已审核
        if (!"C".equals(manftechEntry.get("billstatus"))) {
            // 流程工序计划[%s]未审核。
            errors.add(String.format(
                    ResManager.loadKDString("流程工序计划[%s]未审核。", "ProcessReportValidator_3",
                            "mmc-prop-opplugin", new Object[0]),
                    manftechEntry.get("billno")));
            // An unapproved plan returns only this message, so the void and order checks are not
            // run for it.
            return errors;
        }
        // The order row is looked up with the plan's "mftentryseq" value. It can be null, and it
        // is passed through as it is.
        Map<String, Object> orderMap =
                orderByEntryId.get(manftechEntry.get("mftentryseq"));
        // Starting with an empty buffer means keys with no order check add nothing at the end.
        StringBuffer error = new StringBuffer();
        // 流程工序计划[%1$s]工序号[%2$s]已作废
        if ((boolean)manftechEntry.get("oprentryentity.oprinvalid")) {
            // A void row adds its message and checking goes on, so void and order status messages
            // can both come back.
            String format = String.format(ResManager.loadKDString("流程工序计划[%1$s]工序号[%2$s]已作废。",
                    "ProcessReportValidator_4", "mmc-prop-opplugin", new Object[0]),
                    manftechEntry.get("billno"), manftechEntry.get("oprentryentity.oprno"));
            errors.add(format);
        }
       
        // "row_start" and "row_finish" run the same business status check and differ only in the
        // action text shown.
        switch (operateKey) {
            // 开工
            case "row_start" :
                error = CheckManuOrderUtil.checkManuOrderEntryStatus("checkBizStatus",
                        (String)manftechEntry.get("billno"),
                        ResManager.loadKDString("执行至开工", "ProcessReportValidator_5",
                                "mmc-prop-opplugin", new Object[0]),
                        orderMap, ResManager.loadKDString("流程生产", "ProcessReportValidator_13",
                                "mmc-prop-opplugin", new Object[0]));
                break;
            // 完工
            case "row_finish" :
                error = CheckManuOrderUtil.checkManuOrderEntryStatus("checkBizStatus",
                        (String)manftechEntry.get("billno"),
                        ResManager.loadKDString("执行至完工", "ProcessReportValidator_6",
                                "mmc-prop-opplugin", new Object[0]),
                        orderMap, ResManager.loadKDString("流程生产", "ProcessReportValidator_13",
                                "mmc-prop-opplugin", new Object[0]));
                break;
            default :
                break;
        }
        // A non-empty result from the order check is added as one combined message.
        if (error.length() > 0) {
            errors.add(error.toString());
        }
        return errors;

    }

    /**
     * Blocks unaudit when an entry's rework quantity exceeds the plan's remaining rework, or when
     * its order entry status is not "A".
     */
    private void unauditCheck(int i, Map<Long, Map<String, Object>> manftechByEntryId) {
        DynamicObject obj = this.dataEntities[i].getDataEntity();
        for (DynamicObject sumentry : obj.getDynamicObjectCollection("sumentry")) {
            String entryPkvalue = PropGetOpentryUtils.getOprentryIdStr(sumentry);
            if (StringUtils.isNotBlank(entryPkvalue)) {
                Map<String, Object> manftechEntry = manftechByEntryId.get(Long.valueOf(entryPkvalue));
                // 判断“分录行的返工数量”是否 >“（对应流转工序计划的）返工数量”-“（对应流转工序计划的）下推返工汇报数量”,是提示不允许反审核
                if (MapUtils.isNotEmpty(manftechEntry)) {
                    // Remaining rework is the total rework minus the rework already pushed to
                    // reports. For example, 10 − 4 = 6, so a checkreworkqty of 7 is rejected and 6
                    // passes.
                    BigDecimal qty = ((BigDecimal)manftechEntry.get("oprentryentity.oprtotalreworkqty"))
                            .subtract((BigDecimal)manftechEntry.get("oprentryentity.pushreworkreportqty"));
                    if (qty.compareTo(sumentry.getBigDecimal("checkreworkqty")) < 0) {
                        this.addErrorMessage(this.dataEntities[i],
                                String.format(ResManager.loadKDString(
										"分录行的返工数量大于对应工序作业计划【返工数量-下推返工汇报数量】，不允许反审核",
										"ProcessReportValidator_7", "mmc-prop-opplugin", new Object[0])));
                    }
                }
                // The order status check runs whether or not a plan row was found.
                DynamicObject orderEntry = sumentry.getDynamicObject("manufactureentryid");
                // 记录关联生产订单分录时，该生产订单的业务状态不为‘A’，需提示不允许反审核
                if (orderEntry != null && !"A".equals(orderEntry.getString("bizstatus"))) {
                    this.addErrorMessage(this.dataEntities[i],
                            String.format(ResManager.loadKDString("流程生产工单[%1$s]第[%2$s]行的业务状态不为正常，不允许%3$s。",
                                    "ProcessReportValidator_10", "mmc-prop-opplugin", new Object[0]),
                                    orderEntry.getString("headbillno"), orderEntry.get("entryseq"), OperateEnum.getValue("unaudit")));
                }
            }
        }
    }
}
