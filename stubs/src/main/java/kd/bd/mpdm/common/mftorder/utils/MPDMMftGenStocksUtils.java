// Replacement of the master-data app's MPDMMftGenStocksUtils: use and WIP quantities of a stock line, unit rounding.
package kd.bd.mpdm.common.mftorder.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bd.mpdm.common.poromanuftech.utils.PropManuftechCreateBillUtil;
import kd.bos.dataentity.entity.DynamicObject;

public class MPDMMftGenStocksUtils {

    /**
     * 已耗用数量：按工单分录的累计汇报数量折算的组件用量。
     * 固定用量(qtytype B)有汇报即为需求量；否则 (需求量 - 固定损耗) * 汇报数量 / 工单数量 + 固定损耗。
     * The transaction type decides nothing here.
     */
    public static BigDecimal aculUseQty(DynamicObject line, Long orderEntryId, DynamicObject type, String orderEntity) {
        Map<Object, DynamicObject> entries = new HashMap<>(2);
        PropManuftechCreateBillUtil.getOrderEntityMap(orderEntity, Collections.<Object>singleton(orderEntryId), entries);
        DynamicObject entry = entries.get(orderEntryId);
        BigDecimal reportQty = entry == null ? BigDecimal.ZERO : entry.getBigDecimal("reportqty");
        BigDecimal orderQty = entry == null ? BigDecimal.ZERO : entry.getBigDecimal("qty");
        BigDecimal demand = line.getBigDecimal("demandqty");
        if (reportQty.signum() <= 0 || orderQty.signum() == 0) {
            return BigDecimal.ZERO;
        }
        if ("B".equals(line.getString("qtytype"))) {
            return demand;
        }
        BigDecimal fixScrap = line.getBigDecimal("fixscrap");
        return demand.subtract(fixScrap).multiply(reportQty).divide(orderQty, 4, RoundingMode.HALF_UP).add(fixScrap);
    }

    /** 在制数量 = 实发 - 退料 + 补料 - 已耗用 */
    public static BigDecimal aculWIPQty(DynamicObject line) {
        return line.getBigDecimal("actissueqty").subtract(line.getBigDecimal("rejectedqty"))
                .add(line.getBigDecimal("feedingqty")).subtract(line.getBigDecimal("useqty"));
    }

    /** 单位舍入方式(precisionaccount)：1 四舍五入，2 舍去，其他进位；值为 BigDecimal 的舍入模式 */
    public static int getRoundType(DynamicObject unit) {
        String precisionAccount = unit == null ? null : unit.getString("precisionaccount");
        if ("1".equals(precisionAccount)) {
            return BigDecimal.ROUND_HALF_UP;
        }
        return "2".equals(precisionAccount) ? BigDecimal.ROUND_DOWN : BigDecimal.ROUND_UP;
    }
}
