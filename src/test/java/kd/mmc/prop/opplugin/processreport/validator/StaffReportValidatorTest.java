/*
 * Saves bills 41, 42 and 43 from save.json in one batch and expects 41 and 43 to succeed while 42
 * fails on its own. The single error must carry primary key 42 and the staff-report-by-hours
 * message, so one refused bill does not stop the others from being saved.
 */
package kd.mmc.prop.opplugin.processreport.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.mmc.prop.TestData;

public class StaffReportValidatorTest {

    @Test
    public void staffReportByHoursOnlyForRepairDomain() {
        TestData.load("save.json");
        OperationResult result = OperationServiceHelper.executeOperate("save", "prop_processreportbill", new Object[]{41L, 42L, 43L}, OperateOption.create());
        assertEquals(2, result.getSuccessPkIds().size());
        assertTrue(result.getSuccessPkIds().contains(41L) && result.getSuccessPkIds().contains(43L));
        assertEquals(1, result.getAllErrorOrValidateInfo().size());
        IOperateInfo error = result.getAllErrorOrValidateInfo().get(0);
        assertEquals(42L, error.getPkValue());
        assertTrue(error.getMessage().contains("人员汇报不能按工时"));
    }
}
