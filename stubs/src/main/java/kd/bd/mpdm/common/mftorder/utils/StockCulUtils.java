// Replacement of the master-data app's StockCulUtils: recalculates the use and WIP quantities of the stock lines of order entries.
package kd.bd.mpdm.common.mftorder.utils;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class StockCulUtils {

    /** 重算并保存这些工单分录的用料清单(prop_mftstock)各行的已耗用数量(允许负数的行除外)和在制数量 */
    public static void batchCulUseQtyByOrderEntryId(List<Long> orderEntryIds, String orderEntity) {
        if (orderEntryIds == null || orderEntryIds.isEmpty()) {
            return;
        }
        DynamicObject[] stocks = BusinessDataServiceHelper.load("prop_mftstock", "stockentry",
                new QFilter("orderentryid", "in", orderEntryIds).toArray());
        for (DynamicObject stock : stocks) {
            Long orderEntryId = PomDyObjUtil.getDyObjId(stock.get("orderentryid"));
            for (DynamicObject line : stock.getDynamicObjectCollection("stockentry")) {
                if (!line.getBoolean("iscannegative")) {
                    line.set("useqty", MPDMMftGenStocksUtils.aculUseQty(line, orderEntryId,
                            stock.getDynamicObject("transactiontypeid"), orderEntity));
                }
                line.set("wipqty", MPDMMftGenStocksUtils.aculWIPQty(line));
            }
        }
        SaveServiceHelper.update(stocks);
    }
}
