// Replacement of the master-data app's order service (bd.mpdm.IMftOrderService): recalculates use quantities.
package kd.bd.mpdm.mservice;

import java.util.List;

import kd.bd.mpdm.common.mftorder.utils.StockCulUtils;

public class MftOrderService {
    public void batchCulUseQtyByOrderEntryId(List<Long> orderEntryIds, String orderEntity) {
        StockCulUtils.batchCulUseQtyByOrderEntryId(orderEntryIds, orderEntity);
    }
}
