/*
 * After a process report bill's operation transaction, gathers the distinct manufacture order
 * entry ids from every bill's summary rows and acts on the operation key. On audit it has the
 * order service recompute used quantities for those entries, then pushes the bills into inbound
 * bills. On unaudit it only recomputes quantities, and other keys do nothing. The push reads the
 * subentryentity1 child rows that ProcessReportBeginOp.audit rebuilds for warehouse-point rows.
 */
package kd.mmc.prop.opplugin.processreport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.mmc.prop.business.manuftech.PushMftManuInBillUtils;

import org.apache.commons.collections4.CollectionUtils;

public class ProcessReportAfterOp extends AbstractOperationServicePlugIn {
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        String operateKey = this.getOption().getVariableValue("operatekey");
        DynamicObject[] bills = e.getDataEntities();
        // A set, so an order entry referenced by several summary rows across the bills is sent to
        // the order service once; rows without an order entry are skipped.
        Set<Long> orderEntryIds = new HashSet<>(16);
        for (int i = 0; i < bills.length; i++) {
            DynamicObjectCollection dynamicObjectCollection = bills[i].getDynamicObjectCollection("sumentry");
            for (DynamicObject object : dynamicObjectCollection) {
                if (object.getDynamicObject("manufactureentryid") != null) {
                    orderEntryIds.add(object.getDynamicObject("manufactureentryid").getLong("id"));
                }
            }
        }
        List<Long> ids = new ArrayList<>(orderEntryIds);
        // Audit recomputes quantities before pushing; unaudit only recomputes and does nothing
        // with inbound bills produced by an earlier audit.
        switch (operateKey) {
            case "audit":
                this.culUseQty(ids);
                this.autoPushMftManuInBill(bills);
                break;
            case "unaudit":
                this.culUseQty(ids);
                break;
            default:
                break;
        }
        e.setDataEntities(bills);
    }

    private void culUseQty(List<Long> ids){
        try {
            // Calls the remote order service by app, service and method name with the entry id
            // list and the order entity name; an empty list is still sent, as nothing checks for
            // it.
            DispatchServiceHelper.invokeBizService("bd", "mpdm", "IMftOrderService", "batchCulUseQtyByOrderEntryId", new Object[]{ids, "prop_mftorder"});
        } catch (Exception ex) {
            // Any failure is rethrown as a KDException carrying the cause, using toString when the
            // message is null, so the whole operation fails instead of carrying on with stale
            // quantities.
            throw new KDException(ex,new ErrorCode("MmcServiceOrderCloseOpAction", ex.getMessage() == null ? ex.toString() : ex.getMessage() ));
        }
    }

    /**
     * 自动入库：施工报工单完工下推
     * @param bills 单据
     */
    public void autoPushMftManuInBill(DynamicObject[] bills) {
        // Keeps only bills whose transaction type is set and marked isautowarehouse; the first
        // filter stops the second from dereferencing a null type.
        List<DynamicObject> autoWarehouseBills = Arrays.stream(bills).filter(x -> x.getDynamicObject("transactiontype") != null).filter(x -> x.getDynamicObject("transactiontype").getBoolean("isautowarehouse")).collect(Collectors.toList());
        PushArgs pushArgs = PushMftManuInBillUtils.buildPushArgs("prop_processreportbill");
        List<ListSelectedRow> needPushRows = new ArrayList<>();
        for (DynamicObject dynamicObject : autoWarehouseBills) {
            DynamicObjectCollection sumEntry = dynamicObject.getDynamicObjectCollection("sumentry");
            sumEntry.forEach(entry -> {
                // Every child row under a warehouse-point summary row becomes one selected row
                // keyed by the bill pk and child pk; one bill with warehouse-point rows holding 1
                // and 2 child rows yields 3 selected rows.
                if (entry.getBoolean("warehousepoint")){
                    DynamicObjectCollection dynamicObjectCollection = entry.getDynamicObjectCollection("subentryentity1");
                    for (DynamicObject object : dynamicObjectCollection){
                        ListSelectedRow srcBill = new ListSelectedRow(dynamicObject.getPkValue());
                        srcBill.setEntryEntityKey("subentryentity1");
                        srcBill.setEntryPrimaryKeyValue(object.getPkValue());
                        needPushRows.add(srcBill);
                    }
                }
            });
        }
        if (CollectionUtils.isNotEmpty(needPushRows)){
            pushArgs.setSelectedRows(needPushRows);
            ConvertOperationResult pushResult = ConvertServiceHelper.push(pushArgs);
            // A failed push returns quietly, with nothing saved and no error raised; only a
            // successful conversion result is saved.
            if (!pushResult.isSuccess()){
                return;
            }
            PushMftManuInBillUtils.saveMftManuInBill(pushResult);
        }
    }

}
