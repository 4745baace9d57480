// Plain stand-in of the host platform's unit conversion: by BaseDataServiceHelper.getMUConv (bd_measureunitconv rows).
package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class UnitConvertHelper {
    /** qty * numerator / denominator (10 decimals, trailing zeros dropped); 0 with a note in msg when no conversion. */
    public static BigDecimal calculateNewQty(BigDecimal qty, long srcUnitId, long destUnitId, long materialId, StringBuilder msg) {
        if (qty == null || srcUnitId == destUnitId) {
            return qty;
        }
        DynamicObject conv = BaseDataServiceHelper.getMUConv(materialId, srcUnitId, destUnitId);
        if (conv == null || conv.getBigDecimal("denominator").signum() == 0) {
            if (msg != null) {
                msg.append("No unit conversion from ").append(srcUnitId).append(" to ").append(destUnitId).append('.');
            }
            return BigDecimal.ZERO;
        }
        BigDecimal result = qty.multiply(conv.getBigDecimal("numerator"))
                .divide(conv.getBigDecimal("denominator"), 10, RoundingMode.HALF_UP).stripTrailingZeros();
        return result.scale() < 0 ? result.setScale(0) : result;
    }
}
