// Replacement of the master-data app's OprUnitHelper: a plan operation row as a map, and operation to base quantities.
package kd.bd.mpdm.business.manuftech;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class OprUnitHelper {
    private static final String[] QTYS = {"oprqty", "oprtotalqualifiedqty", "oprtotalreworkqty", "pushreworkreportqty",
            "headqty", "operationqty"};

    /** qty (operation unit) * headqty / operationqty, at the header unit's precision; unchanged without them. */
    public static BigDecimal getBaseQty(Map<String, Object> plan, BigDecimal qty) {
        if (plan == null || qty == null) {
            return qty;
        }
        BigDecimal headQty = (BigDecimal) plan.get("oprentryentity.headqty");
        BigDecimal oprQty = (BigDecimal) plan.get("oprentryentity.operationqty");
        if (headQty == null || oprQty == null || headQty.signum() == 0 || oprQty.signum() == 0) {
            return qty;
        }
        Integer precision = (Integer) plan.get("oprentryentity.headunit.precision");
        BigDecimal baseQty = qty.multiply(headQty).divide(oprQty, precision == null ? 10 : precision, RoundingMode.HALF_UP);
        return precision == null ? baseQty.stripTrailingZeros() : baseQty;
    }

    /** The plan header values and the operation row's values under "oprentryentity.<field>". */
    public static Map<String, Object> getManftechMap(DynamicObject plan, DynamicObject oprEntry) {
        Map<String, Object> map = new HashMap<>(32);
        map.put("id", plan.getLong("id"));
        map.put("billno", plan.getString("billno"));
        map.put("billstatus", plan.getString("billstatus"));
        map.put("mftentryseq", plan.getLong("mftentryseq"));
        map.put("oprentryentity.id", oprEntry.getLong("id"));
        map.put("oprentryentity.oprno", oprEntry.getString("oprno"));
        map.put("oprentryentity.oprinvalid", oprEntry.getBoolean("oprinvalid"));
        map.put("oprentryentity.actualstarttime", oprEntry.getDate("actualstarttime"));
        for (String qty : QTYS) {
            map.put("oprentryentity." + qty, oprEntry.getBigDecimal(qty));
        }
        if (oprEntry.getDynamicObject("headunit") != null) {
            map.put("oprentryentity.headunit.precision", oprEntry.getInt("headunit.precision"));
        }
        return map;
    }
}
