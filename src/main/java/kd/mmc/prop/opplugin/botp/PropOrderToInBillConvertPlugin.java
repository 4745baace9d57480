/*
 * Fills each target bill entry's units and quantities after BOTP field mapping. For every
 * billentry row that has a material, afterFieldMapping sets the unit from the material's inventory
 * unit and the second unit from the master's auxiliary unit when there is one. It then derives qty
 * from the mapped baseqty through the material's unit conversion, and rounds baseqty to the base
 * unit's precision. getQtyByUnit and processPrecision both take their rounding mode from
 * getRoundType, so the unit's precisionaccount code decides how both quantities round.
 */
package kd.mmc.prop.opplugin.botp;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class PropOrderToInBillConvertPlugin extends AbstractConvertPlugIn {

    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
        ExtendedDataEntitySet dataEntitySet = e.getTargetExtDataEntitySet();
        ExtendedDataEntity[] dataEntityArr = dataEntitySet.FindByEntityKey("billentry");
        // With no billentry rows in the target there is nothing to fill, so the method returns
        // before looping.
        if (dataEntityArr == null || dataEntityArr.length == 0) {
            return;
        }

        for (ExtendedDataEntity extendedDataEntity : dataEntityArr) {
            DynamicObject billentry = extendedDataEntity.getDataEntity();
            DynamicObject material = billentry.getDynamicObject("material");
            if (material != null) {
                DynamicObject masterId = material.getDynamicObject("masterid");
                billentry.set("unit", material.getDynamicObject("inventoryunit"));
                if (masterId.getDynamicObject("auxptyunit") != null) {
                    billentry.set("unit2nd", masterId.getDynamicObject("auxptyunit"));
                }
                // unit is read back after the set above, so the conversion uses the inventory unit
                // just assigned, not the unit the field mapping produced.
                DynamicObject unit = billentry.getDynamicObject("unit");
                DynamicObject baseunit = billentry.getDynamicObject("baseunit");
                BigDecimal baseqty = billentry.getBigDecimal("baseqty");
                // qty is computed from the unrounded baseqty before the next line rounds baseqty
                // in place; swapping the two lines would convert an already rounded value.
                billentry.set("qty", getQtyByUnit(masterId, baseunit, unit, baseqty));
                billentry.set("baseqty", processPrecision(baseqty, baseunit));
            }
        }
    }

    /**
     * 通过基本单位换算主数量
     */
    private BigDecimal getQtyByUnit(DynamicObject masterid, DynamicObject baseunit, DynamicObject unit,
                                    BigDecimal baseqty) {
        // Any missing input gives zero rather than an exception, so the entry gets qty 0 instead
        // of failing the conversion.
        if (unit == null || masterid == null || baseunit == null || baseqty == null) {
            return BigDecimal.ZERO;
        }
        DynamicObject muConv = BaseDataServiceHelper.getMUConv((Long) masterid.getPkValue(),
                (Long) baseunit.getPkValue(), (Long) unit.getPkValue());
        if (muConv == null) {
            return BigDecimal.ZERO;
        }
        BigDecimal numerator = muConv.getBigDecimal("numerator");
        BigDecimal denominator = muConv.getBigDecimal("denominator");
        int precision = unit.getInt("precision");
        // Quantity in the target unit is baseqty × numerator ÷ denominator, scaled to the target
        // unit's precision: baseqty 10, numerator 1, denominator 3 and precision 2 give 3.33 with
        // code 1 or 2, and 3.34 with code 3 or any other code.
        return baseqty.multiply(numerator).divide(denominator, precision,this.getRoundType(unit));
    }

    /**
     * 强制给定小数保留位数
     *
     */
    private BigDecimal processPrecision(BigDecimal qty, DynamicObject unit) {
        int precision = unit.getInt("precision");
        // Example: 2.345 at precision 2 becomes 2.35 with code 1, 2.34 with code 2 and 2.35
        // otherwise.
        return qty.setScale(precision, getRoundType(unit));
    }

    /**
     * 根据单位精度获取舍入方式
     *
     */
    private int getRoundType(DynamicObject unit) {
        String precisionAccount = unit.getString("precisionaccount");
        // Any other code falls back to ROUND_UP.
        int roundType=BigDecimal.ROUND_UP;// 默认进位(ROUND_UP)
        switch (precisionAccount) {
            case "1":// 四舍五入(ROUND_HALF_UP)
                roundType=BigDecimal.ROUND_HALF_UP;
                break;
            case "2":// 舍去(ROUND_DOWN)
                roundType=BigDecimal.ROUND_DOWN;
                break;
            case "3":// 进位(ROUND_UP)
                roundType=BigDecimal.ROUND_UP;
                break;
        }
        return roundType;
    }
}
