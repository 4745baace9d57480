/*
 * Saves three production orders from save.json and checks how the save clears bomid and programme
 * on each order's first entry.
 */
package kd.mmc.prop.opplugin.mforder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.mmc.prop.TestData;

public class PropMforderSaveOpTest {

    /**
     * Reloads the order from the store and returns its first tree entry, so the assertions see
     * saved values.
     */
    private static DynamicObject entry(long orderId) {
        return BusinessDataServiceHelper.loadSingle(orderId, "prop_mftorder").getDynamicObjectCollection("treeentryentity").get(0);
    }

    @Test
    public void saveClearsProgrammeOrBomByStockMaterials() {
        TestData.load("save.json");
        // The ids are passed as they are, and all three saves must succeed.
        OperationResult result = OperationServiceHelper.executeOperate("save", "prop_mftorder", new Object[]{1L, 2L, 3L}, OperateOption.create());
        assertTrue(result.isSuccess());
        assertEquals(3, result.getSuccessPkIds().size());
        // D clears bomid only, A programme only, any other value both
        assertNull(entry(1L).get("bomid"));
        assertNotNull(entry(1L).get("programme"));
        // Order 2 loses only programme.
        assertNotNull(entry(2L).get("bomid"));
        assertNull(entry(2L).get("programme"));
        // Order 3 loses both.
        assertNull(entry(3L).get("bomid"));
        assertNull(entry(3L).get("programme"));
    }
}
