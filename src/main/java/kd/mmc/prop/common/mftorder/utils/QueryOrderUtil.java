/*
 * Looks up process plans and production orders in bulk by entry id. Each method issues a single
 * query with an IN filter and returns a map keyed by the entry id. Ids with no matching data are
 * simply absent from that map.
 */
package kd.mmc.prop.common.mftorder.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.business.manuftech.OprUnitHelper;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 查询流程工序计划、生产工单
 */
public class QueryOrderUtil {

    /**
     * 按工序分录id取流程工序计划信息：billno、billstatus、mftentryseq(工单分录id)、oprentryentity.*
     */
    public static Map<Long, Map<String, Object>> getManftechByEntryId(Set<Long> oprEntryIds) {
        Map<Long, Map<String, Object>> result = new HashMap<>(16);
        QFilter filter = new QFilter("oprentryentity.id", QCP.in, oprEntryIds);
        for (DynamicObject plan : BusinessDataServiceHelper.load("prop_manftech",
                "id,billno,billstatus,mftentryseq,oprentryentity", new QFilter[]{filter})) {
            for (DynamicObject oprEntry : plan.getDynamicObjectCollection("oprentryentity")) {
                // load returns each plan with all its operation entries, so only the requested
                // ones are kept.
                if (oprEntryIds.contains(oprEntry.getLong("id"))) {
                    // The value is the map that OprUnitHelper.getManftechMap builds from the plan
                    // and this operation entry.
                    result.put(oprEntry.getLong("id"), OprUnitHelper.getManftechMap(plan, oprEntry));
                }
            }
        }
        return result;
    }

    /**
     * 按工单分录id取生产工单信息：billno、treeentryentity.seq、treeentryentity.bizstatus
     */
    public static Map<Long, Map<String, Object>> getOrderByEntryId(Set<Long> orderEntryIds) {
        Map<Long, Map<String, Object>> result = new HashMap<>(16);
        QFilter filter = new QFilter("treeentryentity.id", QCP.in, orderEntryIds);
        // The query yields one row per matching order entry, carrying the header id and bill
        // number on each row.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("getOrderByEntryId", "prop_mftorder",
                "id,billno,treeentryentity.id,treeentryentity.seq,treeentryentity.bizstatus", new QFilter[]{filter}, null)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                // The keys repeat the selected field names, which callers such as
                // PropMftOrderServiceImpl read back.
                Map<String, Object> map = new HashMap<>(8);
                map.put("id", row.getLong("id"));
                map.put("billno", row.getString("billno"));
                map.put("treeentryentity.seq", row.getInteger("treeentryentity.seq"));
                map.put("treeentryentity.bizstatus", row.getString("treeentryentity.bizstatus"));
                result.put(row.getLong("treeentryentity.id"), map);
            }
        }
        return result;
    }
}
