/*
 * Recomputes used and work-in-progress quantities on production initialization stock bills (entity
 * prop_mftstock) while they are saved, then asks the linked production orders to recalculate their
 * materials. onPreparePropertys loads the header and entry fields the two transaction hooks read.
 * beforeExecuteOperationTransaction writes the new useqty and wipqty values into the stock entries
 * of every bill flagged isinitbill. afterExecuteOperationTransaction then gathers those bills'
 * orderid values and runs the "calmaterial" operation on prop_mftorder once for the whole batch.
 */
package kd.mmc.prop.opplugin.mftstock;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bd.mpdm.common.mftorder.utils.MPDMMftGenStocksUtils;
import kd.bd.mpdm.common.mftorder.utils.PomDyObjUtil;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * @description 生产初始化单保存时计算已领数量和在制数，并更新工单
 */
public class MftStockPropSaveOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("isinitbill");
        e.getFieldKeys().add("orderid");
        e.getFieldKeys().add("orderentryid");
        e.getFieldKeys().add("transactiontypeid");
        e.getFieldKeys().add("stockentry.useqty");
        e.getFieldKeys().add("stockentry.wipqty");
        e.getFieldKeys().add("stockentry.iscannegative");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        // The plugin does nothing for any entity type other than prop_mftstock, so the same class
        // can stay bound to other bills without effect.
        String name = billEntityType.getName();
        if (!"prop_mftstock".equals(name)) {
            return;
        }
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            boolean isinitbill = dataEntity.getBoolean("isinitbill");
            // Only initialization bills are recalculated; ordinary stock bills keep whatever
            // quantities they already carry.
            if (isinitbill) {
                // 计算 已领 和 在制数
                DynamicObjectCollection entryColl = dataEntity.getDynamicObjectCollection("stockentry");
                for (DynamicObject entry : entryColl) {
                    boolean isCanNegative = entry.getBoolean("iscannegative");
                    // useqty is recomputed only on rows that may not go negative. A row with
                    // iscannegative set keeps its stored useqty but still gets a new wipqty below.
                    if (!isCanNegative) {
                        // The order entry and transaction type are header values, so every row of
                        // one bill passes the same pair to aculUseQty along with the row itself.
                        Long orderentryid = PomDyObjUtil.getDyObjId(dataEntity.get("orderentryid"));
                        DynamicObject transactiontype = dataEntity.getDynamicObject("transactiontypeid");

                        BigDecimal useQty = MPDMMftGenStocksUtils.aculUseQty(entry, orderentryid, transactiontype, "prop_mftorder");
                        entry.set("useqty", useQty);
                    }
                    // 计算在制数
                    BigDecimal wipqty = MPDMMftGenStocksUtils.aculWIPQty(entry);
                    entry.set("wipqty", wipqty);
                }
            }
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        // Uses the same entity check as the before hook, so the order update only follows bills
        // that may have been recalculated.
        String name = billEntityType.getName();
        if (!"prop_mftstock".equals(name)) {
            return;
        }
        DynamicObject[] objs = e.getDataEntities();
        List<Object> updateOrder = new ArrayList<>(16);
        for (DynamicObject obj : objs) {
            boolean isinitbill = obj.getBoolean("isinitbill");
            if (isinitbill) {
                // orderid is read as a string and parsed with Long.valueOf. An empty or
                // non-numeric value therefore throws NumberFormatException at this point.
                String orderidStr = obj.getString("orderid");
                updateOrder.add(Long.valueOf(orderidStr));
            }
        }

        // All collected order IDs go into a single calmaterial call. If two initialization bills
        // reference the same order, that ID is passed twice, and the call is skipped when no
        // initialization bill was saved.
        if (updateOrder != null && updateOrder.size() > 0) {
            OperationServiceHelper.executeOperate("calmaterial", "prop_mftorder", updateOrder.toArray(), OperateOption.create());
        }
    }
}
