// Replacement of the master-data app's CheckManuOrderUtil: a message when an order entry's business status is not normal (A).
package kd.bd.mpdm.common.utils;

import java.util.Map;

public class CheckManuOrderUtil {
    /** order: QueryOrderUtil.getOrderByEntryId's values of one order entry; empty when the check passes. */
    public static StringBuffer checkManuOrderEntryStatus(String checkType, String billno, String opName,
            Map<String, Object> order, String billName) {
        StringBuffer msg = new StringBuffer();
        if ("checkBizStatus".equals(checkType) && order != null && !"A".equals(order.get("treeentryentity.bizstatus"))) {
            msg.append(String.format("%1$s工单[%2$s]第[%3$s]行的业务状态不为正常，%4$s不允许%5$s。", billName,
                    order.get("billno"), order.get("treeentryentity.seq"), billno, opName));
        }
        return msg;
    }
}
