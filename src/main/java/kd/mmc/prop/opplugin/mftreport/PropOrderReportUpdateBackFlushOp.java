/*
 * Collects the id of every summary entry row across the bills being operated on and, when the
 * operation transaction begins, passes the ids to a remote business service that updates backflush
 * status by entry id. onPreparePropertys adds the sumentry fields so that
 * beginOperationTransaction can read the rows and their ids from the loaded bills.
 */
package kd.mmc.prop.opplugin.mftreport;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * @Description  离散工单汇报单操作事务开始时，更新反冲标记
 **/
public class PropOrderReportUpdateBackFlushOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Without these keys the loaded bills may lack the entry collection and its ids, and the
        // loop at transaction start would have nothing to read.
        e.getFieldKeys().add("sumentry");// 表体分录
        e.getFieldKeys().add("sumentry.id");// 表体分录汇报ID
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        //工单汇报单表体汇报ID
        List<Object> orderReportBillEntryIds = new ArrayList<>(16);
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObjectCollection coll = dataEntity.getDynamicObjectCollection("sumentry");
            // Ids from all bills go into one list in bill order, so a single remote call covers
            // the whole batch.
            coll.forEach(entry -> orderReportBillEntryIds.add(entry.getLong("id")));
        }
        // Skips the remote call when no bill has summary rows; for example, two bills with empty
        // sumentry leave the list empty.
        if (!orderReportBillEntryIds.isEmpty()){
            //更新反冲标记状态
            DispatchServiceHelper.invokeBizService("scmc","im","MdcBackFlushUpdateBFStatusService",
                    "updateBFStatusByEntryId",new Object[]{orderReportBillEntryIds, billEntityType.getName()});
        }
    }
}
