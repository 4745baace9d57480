/*
 * Writes process report data back before the operation transaction commits. It loads the
 * construction-detail records that own the reported operation entries and, on submit or audit,
 * also the manufacture order entries. On submit or audit it copies each summary row's declaration
 * rows into the matching operation entry and rebuilds the row's inbound-staging child rows from
 * order data. On unaudit it removes the copied declaration rows and empties the staging rows. The
 * changed construction details are saved here, and the edited bills are handed back to the
 * operation.
 */
package kd.mmc.prop.opplugin.processreport;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.business.manuftech.OprUnitHelper;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.UnitConvertHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.mmc.prop.common.utils.PropGetOpentryUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class ProcessReportBeginOp extends AbstractOperationServicePlugIn {
    private static Log logger = LogFactory.getLog(ProcessReportBeginOp.class);

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
    }


    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("manufactureid");
        e.getFieldKeys().add("oprentry.id");
        e.getFieldKeys().add("oprentry");
        e.getFieldKeys().add("manufactureentryid");
        e.getFieldKeys().add("mroorderentryid");
        e.getFieldKeys().add("matertype");
        e.getFieldKeys().add("bookdate");
    }


    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        String operateKey = this.getOption().getVariableValue("operatekey");
        DynamicObject[] bills = e.getDataEntities();
        Set<Long> orderIds = new HashSet<>(16);
        Set<Long> oprEntryIds = new HashSet<>(16);
        Set<Long> orderEntryIds = new HashSet<>(16);
        // Builds three id sets from all summary rows of all bills. The order ids feed
        // getOrderById, the operation entry ids select the construction details, and the order
        // entry ids only decide below whether anything is loaded.
        for (DynamicObject reportbill : bills) {
            DynamicObjectCollection sumentitys = reportbill.getDynamicObjectCollection("sumentry");
            for (DynamicObject obj : sumentitys) {
                DynamicObjectCollection dynamicObjectCollection = obj.getDynamicObjectCollection("otherproductentity");
                // Order ids also take the source order entry ids of the extra-output rows, so
                // getOrderById looks those entries up as well, in any order. Blank values are
                // filtered out first to avoid converting an empty string.
                orderIds.addAll(dynamicObjectCollection.stream().filter(x -> StringUtils.isNotBlank(x.getString("srcorderentryid2"))).map(x -> x.getLong("srcorderentryid2")).collect(Collectors.toSet()));
                orderIds.add(obj.getLong("manufactureid"));
                oprEntryIds.add(PropGetOpentryUtils.getOprentryId(obj));
                if (obj.getDynamicObject("manufactureentryid") != null) {
                    orderEntryIds.add(obj.getDynamicObject("manufactureentryid").getLong("id"));
                }
            }
        }
        // Both entity names stay empty when no summary row references a manufacture order entry.
        // The loads and queries below are then skipped.
        String orderEntity = "";
        String fetchEntity = "";
        if (CollectionUtils.isNotEmpty(orderEntryIds)) {
            orderEntity = "prop_mftorder";
            fetchEntity = "prop_manftech";
        }
        // With an empty entity name this returns an empty array, so rewriteRep exits at once, no
        // staging rows are rebuilt and the save receives nothing.
        DynamicObject[] manftechByEntryIds = this.getManftechByEntryIds(oprEntryIds, fetchEntity);
        switch (operateKey) {
            // Submit and audit run the same write-back. Order data is loaded only here, because
            // only rewriteInstorage reads it.
            case "submit":
            case "audit":
                Map<Long, Map<String, Object>> orderByEntryId = getOrderById(orderIds, orderEntity);
                this.audit(bills, manftechByEntryIds, orderByEntryId, fetchEntity);
                // Persists the declaration rows that audit added to the loaded construction
                // details; the staging rows live on the bills, which go back through
                // setDataEntities.
                SaveServiceHelper.save(manftechByEntryIds);
                break;
            case "unaudit":
                this.unAudit(bills, manftechByEntryIds, fetchEntity);
                SaveServiceHelper.save(manftechByEntryIds);
                break;
            default:
                break;
        }
        e.setDataEntities(bills);
    }

    /**
     * 提交、审核回写
     *
     * @param bills             施工报工单
     * @param manftechByEntryIds 施工明细
     * @param orderByEntryId    订单数据
     */
    private void audit(DynamicObject[] bills, DynamicObject[] manftechByEntryIds, Map<Long, Map<String, Object>> orderByEntryId, String fetchEntity) {
        for (DynamicObject reportbill : bills) {
            DynamicObjectCollection sumentitys = reportbill.getDynamicObjectCollection("sumentry");
            for (DynamicObject obj : sumentitys) {
                if (!reportbill.getBoolean("ischargeoff")) {//冲销单不回写报工申报明细
                    rewriteRep(obj, true, manftechByEntryIds, fetchEntity);
                }
                obj.getDynamicObjectCollection("subentryentity1").clear();
                if (obj.getBoolean("warehousepoint")) {
                    //回写入库申请点入库
                    for (int j = 0; j < manftechByEntryIds.length; j++) {
                        DynamicObjectCollection manftechentrys = manftechByEntryIds[j].getDynamicObjectCollection("oprentryentity");
                        for (DynamicObject manftechentry : manftechentrys) {
                            if (manftechentry.getPkValue().toString().equals(PropGetOpentryUtils.getOprentryIdStr(obj))) {
                                rewriteInstorage(reportbill, obj, orderByEntryId, OprUnitHelper.getManftechMap(manftechByEntryIds[j], manftechentry));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 反审核回写
     */
    private void unAudit(DynamicObject[] bills, DynamicObject[] manftechByEntryIds, String fetchEntity) {
        for (DynamicObject reportbill : bills) {
            DynamicObjectCollection sumentitys = reportbill.getDynamicObjectCollection("sumentry");
            for (DynamicObject obj : sumentitys) {
                if (!reportbill.getBoolean("ischargeoff")) {
                    rewriteRep(obj, false, manftechByEntryIds, fetchEntity);
                }
                obj.getDynamicObjectCollection("subentryentity1").clear();
            }
        }
    }


    /**
     * 回写入库申请单
     *
     * @param reportbill 报工单
     * @param obj        报工明细
     */
    private void rewriteInstorage(DynamicObject reportbill, DynamicObject obj, Map<Long, Map<String, Object>> orderByEntryId, Map<String, Object> oprEntry) {
        DynamicObjectCollection subinstorages = obj.getDynamicObjectCollection("subentryentity1");
        Map<String, Object> orderData = orderByEntryId.get(obj.getDynamicObject("manufactureentryid").getLong("id"));
        DynamicObject dynamicObject = subinstorages.addNew();
        dynamicObject.set("seq", 1);
        dynamicObject.set("manufacturenun3", obj.get("manufacturenun"));
        dynamicObject.set("manufacturerow3", obj.get("manufacturerow"));
        dynamicObject.set("manufactureentryid3", obj.getDynamicObject("manufactureentryid").getPkValue());
        dynamicObject.set("matertype3", obj.get("matertype"));
        dynamicObject.set("material3", obj.get("material"));
        dynamicObject.set("unitfield3", obj.getDynamicObject("baseunit"));
        // The order entry's unit is stored as the production unit and is also the other unit in
        // the conversions below.
        Long unitId = (Long) orderData.get("treeentryentity.unit");
        dynamicObject.set("produceunit3", unitId);
        dynamicObject.set("auxproperty3", obj.get("auxproperty"));
        // Main product quantities are first taken to the base unit through the operation entry
        // map, then converted with the material's unit conversion. For example qualifyqty 8 plus
        // receiveqty 2 passes 10 to getBaseQty, and repairqty plus checkreworkqty makes the bad
        // quantity.
        if (obj.get("material") != null) {
            long material = obj.getDynamicObject("material").getDynamicObject("masterid").getLong("id");
            long id = dynamicObject.getDynamicObject("unitfield3").getLong("id");
            dynamicObject.set("qualifyqty3", OprUnitHelper.getBaseQty(oprEntry, obj.getBigDecimal("qualifyqty").add(obj.getBigDecimal("receiveqty"))));
            dynamicObject.set("scrapqty3", OprUnitHelper.getBaseQty(oprEntry, obj.getBigDecimal("junkqty")));
            dynamicObject.set("badqualifyqty3", OprUnitHelper.getBaseQty(oprEntry, obj.getBigDecimal("repairqty").add(obj.getBigDecimal("checkreworkqty"))));
            dynamicObject.set("conformityqty3", UnitConvertHelper.calculateNewQty(dynamicObject.getBigDecimal("qualifyqty3"), unitId, id, material, new StringBuilder()));
            dynamicObject.set("discardqty3", UnitConvertHelper.calculateNewQty(dynamicObject.getBigDecimal("scrapqty3"), unitId, id, material, new StringBuilder()));
            dynamicObject.set("badconformityqty3", UnitConvertHelper.calculateNewQty(dynamicObject.getBigDecimal("badqualifyqty3"), unitId, id, material, new StringBuilder()));
        }
        dynamicObject.set("inwarehouseorg3", orderData.get("treeentryentity.inwardept"));
        dynamicObject.set("ownertype3", "bos_org");
        dynamicObject.set("warehouse3", orderData.get("treeentryentity.warehouse"));
        // An accounting inbound department is its own consigner. Otherwise the first org that
        // getFromOrgs returns for the department is used, and with none found the consigner stays
        // unset.
        if ((Boolean) orderData.get("treeentryentity.inwardept.fisaccounting")) {
            dynamicObject.set("inwarconsigner3", orderData.get("treeentryentity.inwardept"));
        } else {
            List<Long> list = OrgUnitServiceHelper.getFromOrgs("05", (Long) orderData.get("treeentryentity.inwardept"), "10");
            if (CollectionUtils.isNotEmpty(list)) {
                dynamicObject.set("inwarconsigner3", list.get(0));
            }
        }
        dynamicObject.set("batchno3", obj.get("batchno"));
        DynamicObjectCollection dynamicObjectCollection = obj.getDynamicObjectCollection("otherproductentity");
        for (int j = 0; j < dynamicObjectCollection.size(); j++) {
            dynamicObject = subinstorages.addNew();
            DynamicObject otherent = dynamicObjectCollection.get(j);
            dynamicObject.set("seq", otherent.getInt("seq") + 1);
            dynamicObject.set("manufacturenun3", obj.get("manufacturenun"));
            dynamicObject.set("matertype3", otherent.get("outputtype2"));
            dynamicObject.set("material3", otherent.get("material2"));
            // Extra outputs go the other way round from the main product. The raw totals fill the
            // conformity fields, and the qualify, scrap and bad fields are converted between the
            // material's base unit and the output's production unit. Without a material every
            // quantity and unit stays unset.
            if (otherent.getDynamicObject("material2")!=null){
                dynamicObject.set("produceunit3", otherent.getDynamicObject("produceunit2"));
                dynamicObject.set("unitfield3", otherent.getDynamicObject("material2").getDynamicObject("masterid").getDynamicObject("baseunit"));
                dynamicObject.set("conformityqty3", otherent.getBigDecimal("qualifyqty2").add(otherent.getBigDecimal("receiveqty2")));
                dynamicObject.set("discardqty3", otherent.getBigDecimal("junkqty2"));
                dynamicObject.set("badconformityqty3", otherent.getBigDecimal("repairqty2").add(otherent.getBigDecimal("reworkqty2")));
                long material = otherent.getDynamicObject("material2").getDynamicObject("masterid").getLong("id");
                long id = otherent.getDynamicObject("produceunit2").getLong("id");
                dynamicObject.set("qualifyqty3", UnitConvertHelper.calculateNewQty(dynamicObject.getBigDecimal("conformityqty3"), dynamicObject.getDynamicObject("unitfield3").getLong("id"), id, material, new StringBuilder()));
                dynamicObject.set("scrapqty3", UnitConvertHelper.calculateNewQty(dynamicObject.getBigDecimal("discardqty3"), dynamicObject.getDynamicObject("unitfield3").getLong("id"), id, material, new StringBuilder()));
                dynamicObject.set("badqualifyqty3", UnitConvertHelper.calculateNewQty(dynamicObject.getBigDecimal("badconformityqty3"), dynamicObject.getDynamicObject("unitfield3").getLong("id"), id, material, new StringBuilder()));
            }
            dynamicObject.set("inwarehouseorg3", otherent.get("inwarehouseorg2"));
            dynamicObject.set("batchno3", otherent.get("batchno2"));
            dynamicObject.set("ownertype3", otherent.get("ownertype2"));
            dynamicObject.set("inwarconsigner3", otherent.get("inwarconsigner2"));
            dynamicObject.set("warehouse3", otherent.get("warehouse2"));
            dynamicObject.set("position3", otherent.get("position2"));
            // Order entry details for extra outputs come from their source order entry id, which
            // is why beginOperationTransaction adds those ids to the order id set.
            dynamicObject.set("manufactureentryid3", otherent.get("srcorderentryid2"));
            Map<String, Object> map = orderByEntryId.get(otherent.getLong("srcorderentryid2"));
            dynamicObject.set("auxproperty3", map.get("treeentryentity.auxproperty"));
            dynamicObject.set("manufacturerow3", map.get("treeentryentity.seq"));
        }
    }

    /**
     * 回写报工申报明细
     *
     * @param reportbill         报工明细
     * @param isaudit            审核或反审核
     * @param manftechByEntryIds 施工明细
     */
    private void rewriteRep(DynamicObject reportbill, boolean isaudit, DynamicObject[] manftechByEntryIds, String fetchEntity) {
        DynamicObjectCollection repsubentryentitys = reportbill.getDynamicObjectCollection("repsubentryentity");
        Long oprentryid = PropGetOpentryUtils.getOprentryId(reportbill);
        if (manftechByEntryIds == null || manftechByEntryIds.length == 0) {
            return;
        }
        for (int j = 0; j < manftechByEntryIds.length; j++) {
            DynamicObjectCollection manftechentrys = manftechByEntryIds[j].getDynamicObjectCollection("oprentryentity");
            for (DynamicObject manftechentry : manftechentrys) {
                if (manftechentry.getPkValue().toString().equals(oprentryid.toString())) {
                    DynamicObjectCollection repentitys = manftechentry.getDynamicObjectCollection("repsubentryentity");
                    // Runs once per declaration row of the summary row, and each one is either
                    // copied or has its copies removed according to isaudit.
                    for (int k = 0; k < repsubentryentitys.size(); k++) {
                        DynamicObject repentry = repsubentryentitys.get(k);
                        if (isaudit) {//审核,新增申报明细
                            DynamicObject rep = repentitys.addNew();
                            rep.set("repactivity", repentry.get("repactivity"));
                            rep.set("repbaseqty", repentry.get("repbaseqty"));
                            rep.set("repactualqty", repentry.get("repactualqty"));
                            rep.set("repactualbegintime", repentry.get("repactualbegintime"));
                            rep.set("repactualfinishtime", repentry.get("repactualfinishtime"));
                            rep.set("represources", repentry.get("represources"));
                            rep.set("srcentryid", repentry.getPkValue().toString());
                            rep.set("seq", repentry.get("seq"));
                        } else {
                            for (int i = 0; i < repentitys.size(); i++) {
                                if (repentry.getPkValue().toString().equals(repentitys.get(i).getString("srcentryid"))) {
                                    repentitys.remove(i);
                                    // Stepping the index back after a removal makes the next row,
                                    // which has shifted into position i, get checked too, so
                                    // adjacent copies are not skipped.
                                    i--;
                                }
                            }
                        }
                    }
                    // Stops scanning the current construction detail after its matching operation
                    // entry, while the remaining construction details are still searched.
                    break;
                }
            }
        }
    }


    /**
     * Loads every construction detail that owns at least one of the given operation entries, with
     * the properties listed by selectProperties.
     */
    private DynamicObject[] getManftechByEntryIds(Set<Long> oprEntryId, String entity) {
        if (entity.isEmpty()) {
            return new DynamicObject[0];
        }
        return BusinessDataServiceHelper.load(entity, selectProperties(entity), new QFilter[]{new QFilter("oprentryentity.id", "in", oprEntryId)});
    }

    /**
     * Builds the comma-separated property list for the load, with no trailing comma after the last
     * entry. It must include the repsubentryentity fields that rewriteRep sets and compares, since
     * only the listed properties are loaded.
     */
    private String selectProperties(String entity) {
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append("id,");
        strBuilder.append("qty").append(',');
        strBuilder.append("baseunit").append(',');
        strBuilder.append("material").append(',');
        strBuilder.append("processroute").append(',');
        strBuilder.append("planstarttime").append(',');
        strBuilder.append("planfinishtime").append(',');
        strBuilder.append("baseqty").append(',');
        strBuilder.append("mftentryseq").append(',');
        strBuilder.append("billno").append(',');
        strBuilder.append("billstatus").append(',');
        strBuilder.append("modifytime").append(',');
        strBuilder.append("modifier").append(',');
        strBuilder.append("manufactureorderseq").append(',');
        strBuilder.append("proentryentity").append('.').append("processseqqty").append(',');
        strBuilder.append("proentryentity").append('.').append("processseq").append(',');
        strBuilder.append("proentryentity").append('.').append("processplanbegintime").append(',');
        strBuilder.append("proentryentity").append('.').append("processplanendtime").append(',');
        strBuilder.append("oprentryentity").append('.').append("oprplanbegintime").append(',');
        strBuilder.append("oprentryentity").append('.').append("oprno").append(',');
        strBuilder.append("oprentryentity").append('.').append("oprplanfinishtime").append(',');
        strBuilder.append("oprentryentity").append('.').append("headqty").append(',');
        strBuilder.append("oprentryentity").append('.').append("headunit").append(',');
        strBuilder.append("oprentryentity").append('.').append("operationqty").append(',');
        strBuilder.append("oprentryentity").append('.').append("oprunit").append(',');
        strBuilder.append("oprentryentity").append('.').append("operationunit").append(',');
        strBuilder.append("oprentryentity").append('.').append("oprstandardqty").append(',');
        strBuilder.append("oprentryentity").append('.').append("oprqty").append(',');
        strBuilder.append("oprentryentity").append('.').append("oprproductionqty").append(',');
        strBuilder.append("oprentryentity").append('.').append("oprstatus").append(',');
        strBuilder.append("oprentryentity").append('.').append("oproperation").append(',');
        strBuilder.append("oprentryentity").append('.').append("oprtotalqualifiedqty").append(',');
        strBuilder.append("oprentryentity").append('.').append("oprparent").append(',');
        strBuilder.append("repsubentryentity").append('.').append("repactivity").append(',');
        strBuilder.append("repsubentryentity").append('.').append("repbaseqty").append(',');
        strBuilder.append("repsubentryentity").append('.').append("repactualqty").append(',');
        strBuilder.append("repsubentryentity").append('.').append("repactualbegintime").append(',');
        strBuilder.append("repsubentryentity").append('.').append("repactualfinishtime").append(',');
        strBuilder.append("repsubentryentity").append('.').append("srcentryid").append(',');
        strBuilder.append("repsubentryentity").append('.').append("represources").append(',');
        strBuilder.append("repsubentryentity").append('.').append("seq").append(',');
        strBuilder.append("oprentryentity").append('.').append("oprinvalid");
        return strBuilder.toString();
    }

    /**
     * Queries orders whose id or entry id is in the set and returns one map per order entry row,
     * keyed by entry id rather than order id. An order matched by its id contributes all of its
     * entries, so order 100 with entries 11 and 12 yields keys 11 and 12. The map is empty when
     * the entity name is empty.
     */
    private Map<Long, Map<String, Object>> getOrderById(Set<Long> orderIds, String entity) {
        Map<Long, Map<String, Object>> result = new HashMap<>(128);
        if (entity.isEmpty()) {
            return result;
        }
        // The ids are order ids and the extra-output rows' source order entry ids, so either matches.
        QFilter filter = new QFilter("id", "in", orderIds).or(new QFilter("treeentryentity.id", "in", orderIds));
        String selectFields = "id,billno,billstatus," +
                "treeentryentity.id," +
                "treeentryentity.seq," +
                "treeentryentity.inwardept," +
                "treeentryentity.inwardept.fisinventory," +
                "treeentryentity.inwardept.fisaccounting," +
                "treeentryentity.unit," +
                "treeentryentity.warehouse," +
                "treeentryentity.location," +
                "treeentryentity.auxproperty";
        // Try-with-resources closes the dataset even when reading a row throws.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("getOrderById", entity, selectFields, new QFilter[]{filter}, StringUtils.EMPTY)) {
            while (dataSet.hasNext()) {
                Map<String, Object> map = new HashMap<>(16);
                Row next = dataSet.next();
                map.put("id", next.getLong("id"));
                map.put("billno", next.getString("billno"));
                map.put("billstatus", next.getString("billstatus"));
                map.put("treeentryentity.id", next.getLong("treeentryentity.id"));
                map.put("treeentryentity.seq", next.getInteger("treeentryentity.seq"));
                map.put("treeentryentity.inwardept", next.getLong("treeentryentity.inwardept"));
                map.put("treeentryentity.inwardept.fisaccounting", next.getBoolean("treeentryentity.inwardept.fisaccounting"));
                map.put("treeentryentity.unit", next.getLong("treeentryentity.unit"));
                map.put("treeentryentity.warehouse", next.getLong("treeentryentity.warehouse"));
                map.put("treeentryentity.auxproperty", next.get("treeentryentity.auxproperty"));
                result.put(next.getLong("treeentryentity.id"), map);
            }
        }
        return result;
    }


}
