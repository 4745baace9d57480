// Replacement of the master-data app's PropManuftechCreateBillUtil: fills a process plan's rows from the order entry and
// its programme (fmm_programe: entryentity rows {processno, operation, workcenter, org, unit, headqty, operationqty,
// ismilestone, warehousepoint, validate, invalidate} with activeentity sub-rows {activenum, basicqty, activereportformula, resouce}).
package kd.bd.mpdm.common.poromanuftech.utils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class PropManuftechCreateBillUtil {
    /** 计划只有一个工序序列：主序列 */
    private static final String MAIN_SEQ = "1";

    /** 工单分录id → 工单分录 */
    public static void getOrderEntityMap(String orderEntity, Set<Object> entryIds, Map<Object, DynamicObject> entryMap) {
        for (DynamicObject order : BusinessDataServiceHelper.load(orderEntity, "treeentryentity",
                new QFilter("treeentryentity.id", "in", entryIds).toArray())) {
            for (DynamicObject entry : order.getDynamicObjectCollection("treeentryentity")) {
                if (entryIds.contains(entry.getPkValue())) {
                    entryMap.put(entry.getPkValue(), entry);
                }
            }
        }
    }

    /** 源单引用：计划的明细来自其工艺方案 */
    public static void setPorValue(DynamicObject plan, String field) {
        plan.set(field, plan.getDynamicObject("programme"));
    }

    /** 工序序列行：取自方案的首道工序，数量和计划时间取自工单分录 */
    public static void setProEntryEntityValue(DynamicObject process, DynamicObject orderEntry, DynamicObject row) {
        row.set("processseq", MAIN_SEQ);
        row.set("processseqqty", orderEntry.getBigDecimal("qty"));
        row.set("processplanbegintime", orderEntry.getDate("planbegintime"));
        row.set("processplanendtime", orderEntry.getDate("planendtime"));
    }

    /** 工序行：方案行的工序、工作中心、组织、单位、换算数量，工序数量按 产品数量 * 工序数量 / 产品基准数量 */
    public static void setOprEntryEntityValue(DynamicObject process, DynamicObject orderEntry, DynamicObject row, DynamicObject plan) {
        DynamicObjectCollection proRows = plan.getDynamicObjectCollection("proentryentity");
        row.set("oprparent", proRows.isEmpty() ? MAIN_SEQ : proRows.get(0).getString("processseq"));
        row.set("oprno", process.getString("processno"));
        row.set("oproperation", process.get("operation"));
        row.set("oprworkcenter", process.get("workcenter"));
        row.set("oprorg", process.get("org") == null ? plan.get("org") : process.get("org"));
        Object unit = process.get("unit") == null ? orderEntry.get("unit") : process.get("unit");
        row.set("oprunit", unit);
        row.set("operationunit", unit);
        row.set("headunit", orderEntry.get("unit"));
        BigDecimal headQty = process.getBigDecimal("headqty").signum() == 0 ? BigDecimal.ONE : process.getBigDecimal("headqty");
        BigDecimal oprQty = process.getBigDecimal("operationqty").signum() == 0 ? BigDecimal.ONE : process.getBigDecimal("operationqty");
        row.set("headqty", headQty);
        row.set("operationqty", oprQty);
        row.set("oprqty", plan.getBigDecimal("qty").multiply(oprQty).divide(headQty, MathContext.DECIMAL64));
        row.set("ismilestoneprocess", process.getBoolean("ismilestone"));
        row.set("warehousepoint", process.getBoolean("warehousepoint"));
        row.set("oprplanbegintime", orderEntry.getDate("planbegintime"));
        row.set("oprplanfinishtime", orderEntry.getDate("planendtime"));
    }

    /** 活动子行：方案行的各活动，时间取工单分录的计划时间 */
    public static void setActSubEntryEntityValue(DynamicObject process, DynamicObject orderEntry, DynamicObject row) {
        DynamicObjectCollection subRows = row.getDynamicObjectCollection("repsubentryentity");
        for (DynamicObject act : process.getDynamicObjectCollection("activeentity")) {
            DynamicObject sub = subRows.addNew();
            sub.set("seq", subRows.size());
            sub.set("repactivity", act.get("activenum"));
            sub.set("repbaseqty", act.getBigDecimal("basicqty"));
            sub.set("actstandardformula", act.get("activereportformula"));
            sub.set("represources", act.get("resouce"));
            sub.set("repactualbegintime", orderEntry.getDate("planbegintime"));
            sub.set("repactualfinishtime", orderEntry.getDate("planendtime"));
        }
    }

    /** 工序行的核算组织：工序组织对应的核算组织 */
    public static void setOprEntryAccountingOrgValue(DynamicObject plan, Map<Long, Object> acctOrgIds, Map<Object, DynamicObject> orgMap) {
        for (DynamicObject row : plan.getDynamicObjectCollection("oprentryentity")) {
            DynamicObject oprOrg = row.getDynamicObject("oprorg");
            if (oprOrg != null) {
                row.set("opraccountingorg", orgMap.get(acctOrgIds.get(oprOrg.getLong("id"))));
            }
        }
    }
}
