/*
 * Validates each report bill's summary entry rows according to the operation key. On save and
 * submit it checks that reported quantity equals qualified plus concession plus scrapped quantity,
 * and that each activity row's actual begin time is not after its actual finish time. On audit
 * only the quantity rule applies. On save it first gathers the linked production order entries
 * into a map keyed by entry id, reading each one either from the object referenced on the row or
 * by id from the database, and reports a bill whose id-only rows have no match. validate collects
 * the ids in a first loop so that one query serves all bills.
 */
package kd.mmc.prop.opplugin.mftreport.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Description: 离散工单汇报单保存、提交和审核校验器
 */
public class PropMftorderReptBillValidator extends AbstractValidator {
    @Override
    public void validate() {
        // Ids of rows without a loaded manufactureentryid reference; these must be looked up in
        // the database.
        Set<Long> mftentryIdSet = new HashSet<>(16);
        String operate = this.getOperateKey();
        // Referenced entry objects already carried on the rows; their statuses are read directly,
        // with no query.
        List<DynamicObject> mftEntryObjList = new ArrayList<>(16);

        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject dynObj = dataEntities[i].getDataEntity();
            DynamicObjectCollection sumentryColls = dynObj.getDynamicObjectCollection("sumentry");
            // Bills without summary rows contribute nothing here and are skipped again in the
            // check loop below.
            if (sumentryColls == null || sumentryColls.isEmpty()) {
                continue;
            }

            // 汇总表分录的生产订单<工序>id
            for (DynamicObject sumentryDyObj : sumentryColls) {
                DynamicObject mftEntryObj = null;
                // containsProperty guards against a row type that lacks this property; such rows
                // fall back to their mftentryid value.
                if (sumentryDyObj.containsProperty("manufactureentryid")) {
                    mftEntryObj = sumentryDyObj.getDynamicObject("manufactureentryid");
                }

                if ( null == mftEntryObj) {
                    Long mftentryId = sumentryDyObj.getLong("mftentryid");
                    mftentryIdSet.add(mftentryId);
                } else {
                    mftEntryObjList.add(mftEntryObj);
                }
            }
        }

        // Stays empty for every operation except save, because only checkMftOrderEntry reads it.
        Map<Long, Map<String, Object>> mftordersMap = new HashMap<>(16);
        // 查询生产订单工序的业务状态、作业状态
        if ("save".equals(operate)){
            mftordersMap = getMftorderMap(mftentryIdSet, mftEntryObjList);
        }

        // 校验
        for(int i = 0; i < dataEntities.length; ++i) {
            DynamicObject dynObj = dataEntities[i].getDataEntity();
            DynamicObjectCollection sumentryColls = dynObj.getDynamicObjectCollection("sumentry");
            if (sumentryColls == null || sumentryColls.isEmpty()) {
                continue;
            }
            if ("save".equals(operate)) {
                checkMftOrderEntry(i, sumentryColls, mftordersMap);
            }
            for (int j = 0; j < sumentryColls.getRowCount(); j++) {
                DynamicObject sumentry = sumentryColls.get(j);
                DynamicObjectCollection subentrys= null;
                // Messages show the row's seq rather than the loop index j, so they match the row
                // number the user sees.
                int row= sumentry.getInt("seq");
                // Operation keys other than save, submit and audit skip all per-row checks.
                switch (operate) {
                    //保存校验
                    case "save":
                        validateReportQty(i, row, sumentry);
                        //校验汇报明细
                        subentrys = sumentry.getDynamicObjectCollection("subentryentity");
                        checkSubEntry(i, row, subentrys);
                        break;
                    //提交校验
                    case "submit":
                        validateReportQty(i, row, sumentry);
                        subentrys = sumentry.getDynamicObjectCollection("subentryentity");
                        checkSubEntry(i, row, subentrys);
                        break;
                    //审核校验
                    case "audit":
                        validateReportQty(i, row, sumentry);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * A null or empty activity collection passes; each activity row is checked and reported with
     * its own seq.
     */
    private void checkSubEntry(int i, int row, DynamicObjectCollection subentrys) {
        if (null != subentrys && !subentrys.isEmpty()) {
            for (int k = 0; k < subentrys.getRowCount(); k++) {
                DynamicObject subentry = subentrys.get(k);
                int subRow= subentry.getInt("seq");
                //实际开始时间小于等于实际完成时间
                checkRepactualTime(i, row, subRow, subentry);
            }
        }
    }

    private void checkRepactualTime(int i, int row, int subRow, DynamicObject subentryentity) {
        Date repactualbegintime = subentryentity.getDate("repactualbegintime");
        Date repactualfinishtime = subentryentity.getDate("repactualfinishtime");
        // The check passes when either time is missing; equal times also pass, because only a
        // begin time strictly after the finish time is an error.
        if (null != repactualbegintime && null != repactualfinishtime){
            if (repactualbegintime.after(repactualfinishtime)){
                addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("汇总分录第%1$s行所对应的活动第%2$s行不满足条件:实际开始时间小于等于实际完成时间", "PropMftorderReptBillValidator_16", "mmc-prop-opplugin", new Object[0]),row,subRow));
            }
        }
    }

    /**
     * 校验汇报数量 = 合格数量 + 让步接收数量 + 报废数量
     */
    private void validateReportQty(int i, int row, DynamicObject sumentryDyObj) {
        // All four quantities are assumed non-null, since add and compareTo are called on them
        // directly.
        BigDecimal completqty = sumentryDyObj.getBigDecimal("completqty");
        BigDecimal qualifyqty = sumentryDyObj.getBigDecimal("qualifyqty");
        BigDecimal concesionqty = sumentryDyObj.getBigDecimal("concesionqty");
        BigDecimal scrappedqty = sumentryDyObj.getBigDecimal("scrappedqty");
        // compareTo ignores scale, unlike equals; for example, 10.00 against 7 + 2 + 1.0 = 10.0
        // gives 0 and passes.
        if (completqty.compareTo(qualifyqty.add(concesionqty).add(scrappedqty)) != 0) {
            addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("第%s行，【汇报数量】需满足=【合格数量】+【让步接收数量】+【报废数量】", "PropMftorderReptBillValidator_6", "mmc-prop-opplugin", new Object[0]),row));
        }
    }

    /**
     * 校验汇总分录对应的生产工单分录是否存在
     */
    private void checkMftOrderEntry(int i, DynamicObjectCollection sumentryColls, Map<Long, Map<String, Object>> mftordersMap) {
        // Rows that carry a manufactureentryid reference are not checked here; only id-only rows
        // are looked up in the map.
        for (DynamicObject sumentryDyObj : sumentryColls) {
            DynamicObject mftEntryObj = sumentryDyObj.containsProperty("manufactureentryid") ? sumentryDyObj.getDynamicObject("manufactureentryid") : null;
            // 查询工序对应的生产订单是否存在
            if ( null == mftEntryObj) {
                Long mftentryId = sumentryDyObj.getLong("mftentryid");
                Map<String, Object> orderMap = mftordersMap.get(mftentryId);
                // A present, non-empty status map means the entry was found, either from a row
                // object or from the database query.
                if (null != orderMap && !orderMap.isEmpty()) {
                    continue;
                }
                String info = String.format(ResManager.loadKDString("工单汇报单对应的生产工单第%s行不存在，操作失败。", "PropMftorderReptBillValidator_18", "mmc-prop-opplugin", new Object[0]), sumentryDyObj.getInt("manufacturerow"))+"\n" ;
                addErrorMessage(dataEntities[i],info);
                // Stops at the first missing entry, so a bill gets at most one such message even
                // if several rows have no match.
                return;
            }
        }
    }

    /**
     * 查询工序对应的生产订单
     */
    private Map<Long, Map<String, Object>> getMftorderMap(Set<Long> mftentryIDSet, List<DynamicObject> mftEntryObjList) {
        // Returns an empty map with no query when there is nothing to look up.
        if (mftentryIDSet.isEmpty() && mftEntryObjList.isEmpty()) {
            return Collections.emptyMap();
        }

        Map<Long, Map<String, Object>> orderMap = new HashMap<>(16);
        // 获取前台带的工序的状态
        if (!mftEntryObjList.isEmpty()) {
            for (int i = 0; i < mftEntryObjList.size(); i++) {
                DynamicObject dy = mftEntryObjList.get(i);
                Map<String, Object> dataMap = new HashMap<>(4);
                dataMap.put("taskstatus", dy.getString("taskstatus"));
                dataMap.put("bizstatus", dy.getString("bizstatus"));
                dataMap.put("entryid", dy.getLong("id"));
                // Keyed by the entry id so that checkMftOrderEntry can look up rows by their
                // mftentryid.
                orderMap.put(dy.getLong("id"), dataMap);
            }
        }

        // 如果有后台传入的，查询数据库的，并和前面的整合到一起
        if (!mftentryIDSet.isEmpty()) {
            // One "in" filter queries every id collected across all bills at once.
            QFilter qfilter = new QFilter("treeentryentity.id", "in", mftentryIDSet);
            // try-with-resources closes the DataSet even if reading a row throws.
            try(DataSet ds = QueryServiceHelper.queryDataSet("mmc-propMftorderReptBillValidator-getMftorderMap",
                    "prop_mftorder", "treeentryentity.taskstatus taskstatus ,treeentryentity.bizstatus bizstatus,treeentryentity.id mftEntryID", new QFilter[]{qfilter},
                    "")) {
                while(ds.hasNext()) {
                    Row dsRow = ds.next();
                    Map<String, Object> dataMap = new HashMap<>(4);
                    dataMap.put("taskstatus", dsRow.getString("taskstatus"));
                    dataMap.put("bizstatus", dsRow.getString("bizstatus"));
                    dataMap.put("entryid", dsRow.getLong("mftEntryID"));
                    // Database rows are added after the referenced objects, so when both hold the
                    // same id, the queried statuses replace those read from the row object.
                    orderMap.put(dsRow.getLong("mftEntryID"), dataMap);
                }
            }
        }

        return orderMap;
    }
}
