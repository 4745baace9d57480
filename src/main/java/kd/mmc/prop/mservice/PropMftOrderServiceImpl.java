/*
 * Checks, before a report operation, that the production order entry behind each summary row is in
 * business status A. Order entries are gathered once and looked up with QueryOrderUtil. Each row
 * whose entry has another status yields one message naming the row, the order and the operation.
 */
package kd.mmc.prop.mservice;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.enums.OperateEnum;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.mmc.prop.common.mftorder.utils.QueryOrderUtil;

/**
 * 生产工单服务：汇报单操作前校验工单分录的业务状态
 */
public class PropMftOrderServiceImpl {

    /**
     * 汇总分录对应的工单分录业务状态不为正常(A)时，每行返回一条提示
     */
    public List<String> mftOrderBizstatus(DynamicObject bill, String billType, String operateKey) {
        List<String> msgs = new ArrayList<>(10);
        Set<Long> entryIds = new HashSet<>(10);
        for (DynamicObject sumentry : bill.getDynamicObjectCollection("sumentry")) {
            // A set, so several rows on the same order entry cause only one lookup.
            entryIds.add(sumentry.getLong("mftentryid"));
        }
        // A bill with no summary rows returns no messages without querying.
        if (entryIds.isEmpty()) {
            return msgs;
        }
        Map<Long, Map<String, Object>> orders = QueryOrderUtil.getOrderByEntryId(entryIds);
        for (DynamicObject sumentry : bill.getDynamicObjectCollection("sumentry")) {
            Map<String, Object> order = orders.get(sumentry.getLong("mftentryid"));
            // Rows whose order entry is not found yield no message here.
            if (order != null && !"A".equals(order.get("treeentryentity.bizstatus"))) {
                // OperateEnum.getValue turns the operation key into the name used in the message;
                // unaudit gives the text asserted in OrderReportOperationsTest.
                msgs.add(String.format(ResManager.loadKDString("汇总分录第%1$s行对应的生产工单%2$s第%3$s行业务状态不是正常，不允许%4$s。",
                        "PropMftOrderServiceImpl_0", "mmc-prop-mservice", new Object[0]), sumentry.getInt("seq"),
                        order.get("billno"), order.get("treeentryentity.seq"), OperateEnum.getValue(operateKey)));
            }
        }
        return msgs;
    }
}
