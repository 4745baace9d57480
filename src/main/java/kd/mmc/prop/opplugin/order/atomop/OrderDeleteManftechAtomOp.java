/*
 * When production orders are deleted, removes their downstream process plans (prop_manftech) that
 * are not yet audited, and refuses the delete if any plan is audited. endOperationTransaction acts
 * only for the operate key "delete" and passes every order to the array overload. That overload
 * checks each order for audited plans (billstatus "C") linked through mftentryseq, and for clean
 * orders calls the single-order overload, which deletes the remaining plans. A non-null ErrorCode
 * is turned into a KDBizException at the end.
 */
package kd.mmc.prop.opplugin.order.atomop;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * 工单删除后，删除未审核的工序计划
 */
public class OrderDeleteManftechAtomOp extends AbstractOperationServicePlugIn {
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] objs = e.getDataEntities();
        // 工单数据包非空校验
        if (objs.length == 0)
            return;
        // The operate key is taken from the operation option, not from the event. Every key other
        // than "delete" falls through with no effect.
        String option = getOption().getVariableValue("operateKey");
        switch (option) {
            case "delete":
                ErrorCode ec = deleteMftOrderTechnicsBill(objs);
                if (ec != null) {
                    // The exception is thrown only after the loop has handled every order, so
                    // plans of unblocked orders have already been deleted before the error is
                    // raised.
                    throw new KDBizException(ec);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 删除生产工单时如果存在流程生产工序计划，检验流程生产工序计划是否存在已审核的数据，是则不允许删除，否则删除所有未审核状态的流程生产工序计划
     *
     * @param orders 生产工单
     * @return 错误编码
     */

    private ErrorCode deleteMftOrderTechnicsBill(DynamicObject[] orders) {
        // ec is overwritten on each blocked order, so the message names only the last order that
        // has an audited plan. For example, with orders A (blocked), B (clean) and C (blocked),
        // B's plans are deleted and the error cites C.
        ErrorCode ec = null;
        for (int i = 0; i < orders.length; i++) {
            DynamicObject orderObj = orders[i];
            DynamicObjectCollection orderentrys = orderObj.getDynamicObjectCollection("treeentryentity");
            // ids: 存放工单明细id
            List<Object> ids = new ArrayList<>();
            for (DynamicObject orderentry : orderentrys) {
                ids.add(orderentry.getPkValue());
            }
            // 筛选工单下的已审核工序计划
            QFilter filter = new QFilter("mftentryseq", "in", ids);
            QFilter filter1 = new QFilter("billstatus", "=", "C");
            boolean isExist = QueryServiceHelper.exists("prop_manftech", new QFilter[]{filter, filter1});
            if (isExist) {
                ec = new ErrorCode("billstatus", String.format(ResManager.loadKDString("流程生产工单：[%s]下游存在已审核的流程工序计划。", "OrderDeleteManftechAtomOp_0", "mmc-prop-opplugin", new Object[0]),
                        orderObj.getString("billno")));
            } else {
                // Calls the single-order overload, which rebuilds the same entry id list before
                // deleting.
                deleteMftOrderTechnicsBill(orderObj);
            }
        }
        return ec;
    }

    /**
     * 删除生产工单时删除所有未审核状态的流程生产工序计划
     *
     * @param orderObj 生产工单
     */

    private void deleteMftOrderTechnicsBill(DynamicObject orderObj) {
        DynamicObjectCollection orderentrys = orderObj.getDynamicObjectCollection("treeentryentity");
        // ids: 存放工单明细id
        List<Object> ids = new ArrayList<>();
        for (DynamicObject orderentry : orderentrys) {
            ids.add(orderentry.getPkValue());
        }
        // 删除所有未审核状态的工序计划
        QFilter filter = new QFilter("mftentryseq", "in", ids);
        // Deletes exactly the complement of the audited check above, so only plans in a status
        // other than "C" are removed.
        QFilter filter1 = new QFilter("billstatus", "!=", "C");
        DeleteServiceHelper.delete("prop_manftech", new QFilter[]{filter, filter1});
    }
}
