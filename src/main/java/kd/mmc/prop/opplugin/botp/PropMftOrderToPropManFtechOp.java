/*
 * Completes the target bills that a conversion from order entries produces. Each bill gets a bill
 * number, and for qualifying source entries the route and operation entries are rebuilt from the
 * process programme. A first loop gathers org, order entry and programme ids; source entries and
 * programmes are then each loaded in a single batch. A per-bill loop fills header and entry data
 * and adds operation orgs to the org set. Accounting orgs for all collected orgs are then resolved
 * once and written to headers and operation entries.
 */
package kd.mmc.prop.opplugin.botp;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.manuftech.ManuftechUtil;
import kd.bd.mpdm.common.poromanuftech.utils.PropManuftechCreateBillUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 工单下推的转换插件:生成工艺路线及工序明细
 */
public class PropMftOrderToPropManFtechOp extends AbstractConvertPlugIn {
    private static final Log logger = LogFactory.getLog(PropMftOrderToPropManFtechOp.class);

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        ExtendedDataEntitySet targetExtDataEntitySet = e.getTargetExtDataEntitySet();
        // The entities to process are found by the conversion's target main type name.
        String tgtMainType = getTgtMainType().toString();

        ExtendedDataEntity[] entities = targetExtDataEntitySet.FindByEntityKey(tgtMainType);
        Set<Long> orgIds = new HashSet<>(entities.length);
        Set<Object> orderEntryIds = new HashSet<>(entities.length);
        Set<Object> proGrammeIds = new HashSet<>(entities.length);
        Map<Object, DynamicObject> entryMap = new HashMap<>(16);
        for (ExtendedDataEntity dataEntity : entities) {
            // A programme id is collected only when the bill has a source entry reference.
            if (dataEntity.getDataEntity().getDynamicObject("mftentryseq") != null) {
                orderEntryIds.add(dataEntity.getDataEntity().getDynamicObject("mftentryseq").getPkValue());
                if (dataEntity.getDataEntity().getDynamicObject("programme") != null) {
                    proGrammeIds.add(dataEntity.getDataEntity().getDynamicObject("programme").getPkValue());
                }
            }
            if (dataEntity.getDataEntity().getDynamicObject("org") != null) {
                orgIds.add(dataEntity.getDataEntity().getDynamicObject("org").getLong("id"));
            }
        }
        //生产制造单据
        PropManuftechCreateBillUtil.getOrderEntityMap(getSrcMainType().getName(), orderEntryIds, entryMap);
        //工艺路线
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("fmm_programe");
        // All programmes are loaded in one call and keyed by pk for the create methods.
        DynamicObject[] programmes = BusinessDataServiceHelper.load(proGrammeIds.toArray(), dataEntityType);
        Map<Object, DynamicObject> programmeMap = new HashMap<>(16);
        for (DynamicObject programme : programmes) {
            programmeMap.put(programme.getPkValue(), programme);
        }
        //遍历目标单据生成明细
        for (ExtendedDataEntity dataEntity : entities) {
            DynamicObject entity = dataEntity.getDataEntity();
            // The bill number is set first; putHeadData reads the org, so each bill needs one.
            putHeadData(entity);
            //源单分录
            DynamicObject orderEntryObj = entryMap.get(entity.getDynamicObject("mftentryseq").getPkValue());
            // Rebuilding happens only when the source entry has a programme and the transaction
            // type's stockmaterials value is "D"; otherwise the mapped entries stay as they are.
            if (orderEntryObj.getDynamicObject("programme") != null &&
                    "D".equals(entity.getString("transactiontype.stockmaterials"))) {
                // Clears the mapped route rows so only the generated one remains.
                entity.getDynamicObjectCollection("proentryentity").removeAll(entity.getDynamicObjectCollection("proentryentity"));
                //创建工艺路线明细
                createProEntryData(entity, orderEntryObj, programmeMap);
                //创建工序明细
                createOprEntryData(entity, orderEntryObj, programmeMap);
                //设置源单引用
                PropManuftechCreateBillUtil.setPorValue(entity, "processreference");
                // Operation orgs are added so the single accounting-org lookup below covers them
                // as well.
                orgIds.addAll(entity.getDynamicObjectCollection("oprentryentity").stream()
                        .filter(x -> x.getDynamicObject("oprorg") != null)
                        .map(x -> x.getDynamicObject("oprorg").getLong("id"))
                        .collect(Collectors.toSet()));
            }
        }
        //设置核算组织
        Map<Long, Object> accountingOrgIdMap = ManuftechUtil.getAccountingOrgIdByMftOrgId(orgIds);
        Map<Object, DynamicObject> orgMap = BusinessDataServiceHelper.loadFromCache("bos_org", "id",
                new QFilter[]{new QFilter("id", QCP.in, accountingOrgIdMap.values())});
        for (ExtendedDataEntity dataEntity : entities) {
            DynamicObject entity = dataEntity.getDataEntity();
            DynamicObject orderEntryObj = entryMap.get(entity.getDynamicObject("mftentryseq").getPkValue());
            if (entity.getDynamicObject("org") != null) {
                // Chains org id to accounting org id to org object; an org with no mapping leaves
                // the field null.
                entity.set("accountingorg", orgMap.get(accountingOrgIdMap.get(entity.getDynamicObject("org").getLong("id"))));
            }
            // Operation-entry accounting orgs are set for every bill whose source entry has a
            // programme, even where the "D" branch did not rebuild the entries.
            if (orderEntryObj.getDynamicObject("programme") != null) {
                PropManuftechCreateBillUtil.setOprEntryAccountingOrgValue(entity, accountingOrgIdMap, orgMap);
            }
        }
    }


    /**
     * 依据工序路线生成工序路线子项
     *
     * @param orderTechnicsObj 目标单据
     * @param orderEntryObj    源单分录
     * @param proGrammeMap     工艺路线
     */
    private static void createProEntryData(DynamicObject orderTechnicsObj,
                                           DynamicObject orderEntryObj,
                                           Map<Object, DynamicObject> proGrammeMap) {
        //工艺路线单据
        DynamicObject proGrammeObj = orderTechnicsObj.getDynamicObject("programme");
        // Swaps the bill's programme for the fully loaded copy, looked up by the programme pk on
        // the target bill.
        proGrammeObj = proGrammeMap.get(proGrammeObj.getPkValue());
        // Sorts ascending by processno; equal numbers keep their order.
        proGrammeObj.getDynamicObjectCollection("entryentity").sort((o1, o2) -> {
            int result = o1.getInt("processno") == o2.getInt("processno") ? 0 : -1;
            if (o1.getInt("processno") > o2.getInt("processno")) {
                result = 1;
            }
            return result;
        });
        // Runs exactly once, copying only the entry with the lowest processno as route row 1, so
        // the programme needs at least one entry.
        for (int i = 0; i < 1; i++) {
            DynamicObject entryObj = proGrammeObj.getDynamicObjectCollection("entryentity").get(i);
            DynamicObject newEntryObj = orderTechnicsObj.getDynamicObjectCollection("proentryentity").addNew();
            PropManuftechCreateBillUtil.setProEntryEntityValue(entryObj, orderEntryObj, newEntryObj);
            newEntryObj.set("seq", i + 1);
        }
    }

    /**
     * 依据工序路线生成工序子项
     *
     * @param orderTechnicsObj 目标单据
     * @param orderEntryObj    源单分录
     * @param proGrammeMap     工艺路线
     */
    private static void createOprEntryData(DynamicObject orderTechnicsObj,
                                           DynamicObject orderEntryObj,
                                           Map<Object, DynamicObject> proGrammeMap) {
        //工艺路线单据
        DynamicObject proGrammeObj = orderTechnicsObj.getDynamicObject("programme");
        proGrammeObj = proGrammeMap.get(proGrammeObj.getPkValue());
        //工序顺序排
        proGrammeObj.getDynamicObjectCollection("entryentity").sort((o1, o2) -> {
            // Returns 0 for equal numbers, 1 when o1 is larger and -1 otherwise. Example: 20
            // against 10 gives 1, and 10 against 20 gives -1.
            int result = o1.getInt("processno") == o2.getInt("processno") ? 0 : -1;
            if (o1.getInt("processno") > o2.getInt("processno")) {
                result = 1;
            }
            return result;
        });
        int seq = 0;
        for (int i = 0; i < proGrammeObj.getDynamicObjectCollection("entryentity").size(); i++) {
            DynamicObject entryObj = proGrammeObj.getDynamicObjectCollection("entryentity").get(i);
            Date validDate = entryObj.getDate("validate");
            Date invalidDate = entryObj.getDate("invalidate");
            // The source entry's BOM expansion time is the moment checked against each operation's
            // validity window.
            Date expendTime = orderEntryObj.getDate("expendbomtime");
            //时间受控
            if (invalidDate != null && validDate != null &&
                    (!invalidDate.after(expendTime) || !validDate.before(expendTime))) {
                continue;
            }
            DynamicObject newEntryObj = orderTechnicsObj.getDynamicObjectCollection("oprentryentity").addNew();
            //工序明细赋值
            PropManuftechCreateBillUtil.setOprEntryEntityValue(entryObj, orderEntryObj, newEntryObj, orderTechnicsObj);
            //工序生产数量
            newEntryObj.set("oprproductionqty", orderTechnicsObj.getBigDecimal("qty"));
            // seq counts only the operations kept, so the numbers run 1..n without gaps even when
            // operations are skipped.
            newEntryObj.set("seq", ++seq);
            PropManuftechCreateBillUtil.setActSubEntryEntityValue(entryObj, orderEntryObj, newEntryObj);
        }
    }

    /**
     * 为单据头赋值
     * @param obj 单据对象
     */
    private static void putHeadData(DynamicObject obj) {
        // Without a code rule for this entity type and org, the bill number is the first 30
        // characters of a random 36-character UUID string; otherwise the code rule supplies it.
        if (!CodeRuleServiceHelper.isExist(obj.getDataEntityType().getName(), obj, obj.getDynamicObject("org").getPkValue().toString())) {
            obj.set("billno", UUID.randomUUID().toString().substring(0, 30));
        } else {
            obj.set("billno", CodeRuleServiceHelper.getNumber(obj.getDataEntityType().getName(), obj, obj.getDynamicObject("org").getPkValue().toString()));
        }
    }
}
