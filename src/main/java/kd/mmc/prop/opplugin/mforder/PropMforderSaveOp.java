/*
 * Before the save transaction finishes, clears stocking fields on every tree entry row of a
 * production order according to its transaction type's stockmaterials setting.
 * beginOperationTransaction chooses the fields for each order, and batchSetEntryField writes them.
 */
package kd.mmc.prop.opplugin.mforder;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

/**
 * <p>
 * 生产订单保存
 * </p>
 */
public class PropMforderSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] entities = e.getDataEntities();

        for (DynamicObject dynamicObject : entities) {
            // 业务类型
            DynamicObject transactype = dynamicObject.getDynamicObject("transactiontype");
            // Orders without a transaction type are saved with their entry rows untouched.
            if (null != transactype) {
                // 备货物料
                String stockMaterials = transactype.getString("stockmaterials");
                // Any value other than A or D, including an empty string, clears both bomid and
                // programme.
                switch (stockMaterials) {
                    // 子件物料
                    case "A":
                        batchSetEntryField(dynamicObject, null, "programme");
                        break;
                    // 父件BOM
                    case "D":
                        batchSetEntryField(dynamicObject, null, "bomid");
                        break;
                    // 父件BOM或子件物料
                    default:
                        batchSetEntryField(dynamicObject, null, "bomid", "programme");
                        break;
                }

            }

        }
    }

    /**
     * Sets each named field to fieldValue on every row of treeentryentity. With no rows, nothing
     * changes.
     */
    private void batchSetEntryField(DynamicObject dynamicObject, Object fieldValue, String...  fields) {
        DynamicObjectCollection treeEntryEntity = dynamicObject.getDynamicObjectCollection("treeentryentity");

        for (DynamicObject entryRow : treeEntryEntity) {
            for (String field : fields) {
                entryRow.set(field, fieldValue);
            }
        }
    }


}
