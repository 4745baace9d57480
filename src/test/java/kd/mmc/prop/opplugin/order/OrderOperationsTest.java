/*
 * Tests drive production order operations (audit, createmanftech, delete, release, unrelease) and
 * a save of the stock init bill through OperationServiceHelper, plus one push from an order entry
 * to a plan through ConvertServiceHelper. Outcomes are checked by reading rows back from Store.
 * Before each test the orders.json fixture is reloaded, so changes made by one test are not seen
 * by the next. The helper run turns trailing key/value pairs into operation options, plansOf finds
 * the plans (prop_manftech) that link a given order entry, and stored loads one row by id.
 */
package kd.mmc.prop.opplugin.order;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.standin.Store;
import kd.mmc.prop.TestData;

/** Production order plans, delete, release, unrelease and the stock init bill, through the settings. */
class OrderOperationsTest {

    @BeforeEach
    void load() {
        // Runs before every test, so each one starts from the same fixture rows whatever earlier
        // tests deleted or created.
        TestData.load("orders.json");
    }

    /**
     * Options are read as name/value pairs, so run(op, entity, id, "appId", "prop") sets appId to
     * "prop"; an odd count would fail on options[i + 1].
     */
    private static OperationResult run(String op, String entity, long id, String... options) {
        OperateOption option = OperateOption.create();
        for (int i = 0; i < options.length; i += 2) {
            option.setVariableValue(options[i], options[i + 1]);
        }
        // The single id is wrapped in an array because executeOperate takes a batch of primary
        // keys.
        return OperationServiceHelper.executeOperate(op, entity, new Object[]{id}, option);
    }

    /**
     * Scans every stored plan and keeps those whose mftentryseq.id equals the order entry id, in
     * store order; an entry with no plan gives an empty list.
     */
    private static List<DynamicObject> plansOf(long entryId) {
        return Store.rows("prop_manftech").stream().filter(p -> p.getLong("mftentryseq.id") == entryId)
                .collect(Collectors.toList());
    }

    private static DynamicObject stored(String entity, long id) {
        return Store.loadById(entity, id);
    }

    @Test
    void auditMakesPlans() {
        // A successful audit must leave the order in status C and one plan for entry 3102 with two
        // operation rows and accounting org 3001.
        assertTrue(run("audit", "prop_mftorder", 3101).isSuccess());
        assertEquals("C", stored("prop_mftorder", 3101).getString("billstatus"));
        List<DynamicObject> plans = plansOf(3102);
        assertEquals(1, plans.size());
        assertEquals(2, plans.get(0).getDynamicObjectCollection("oprentryentity").size());
        assertEquals(3001L, plans.get(0).getLong("accountingorg.id"));
    }

    @Test
    void auditSkipsWithAppIdPropAndCopiesNestedFailures() {
        // With appId "prop" the audit still succeeds but creates no plan for the entry.
        assertTrue(run("audit", "prop_mftorder", 3101, "appId", "prop").isSuccess());
        assertTrue(plansOf(3102).isEmpty());

        // MO-2 has no org: its plan cannot be numbered, the nested createmanftech fails
        OperationResult result = run("audit", "prop_mftorder", 3111);
        assertFalse(result.isSuccess());
        // The nested failure is reported under the order's own primary key 3111, and its message
        // carries the order's bill number.
        IOperateInfo error = result.getAllErrorOrValidateInfo().get(0);
        assertEquals(3111L, error.getPkValue());
        assertTrue(error.getMessage().contains("MO-2"), error.getMessage());
        assertTrue(plansOf(3112).isEmpty());
    }

    @Test
    void createManftechOncePerEntry() {
        assertTrue(run("createmanftech", "prop_mftorder", 3101).isSuccess());
        // The second call must also succeed but add nothing, so the entry still has exactly one
        // plan.
        assertTrue(run("createmanftech", "prop_mftorder", 3101).isSuccess());
        assertEquals(1, plansOf(3102).size());
    }

    @Test
    void pushBuildsPlanRowsFromProgramme() {
        PushArgs args = new PushArgs();
        args.setSourceEntityNumber("prop_mftorder");
        args.setTargetEntityNumber("prop_manftech");
        // The selected row names the order 3101 together with its tree entry 3102, so the push
        // converts only that entry.
        ListSelectedRow row = new ListSelectedRow(3101L);
        row.setEntryEntityKey("treeentryentity");
        row.setEntryPrimaryKeyValue(3102L);
        args.setSelectedRows(Collections.singletonList(row));
        ConvertOperationResult result = ConvertServiceHelper.push(args);
        assertTrue(result.isSuccess(), result.getMessage());
        DynamicObject plan = result.loadTargetDataObjects(null, null).get(0);
        assertTrue(plan.getString("billno").startsWith("MT-"));
        assertEquals(3021L, plan.getLong("processreference.id"));
        assertEquals(3001L, plan.getLong("accountingorg.id"));
        assertEquals(1, plan.getDynamicObjectCollection("proentryentity").size());
        // processno 15 is outside its valid dates: rows 10 and 20 keep seq 1 and 2
        List<String> rows = new ArrayList<>();
        for (DynamicObject opr : plan.getDynamicObjectCollection("oprentryentity")) {
            rows.add(opr.getInt("seq") + ":" + opr.getString("oprno") + ":" + opr.getLong("opraccountingorg.id")
                    + ":" + opr.getDynamicObjectCollection("repsubentryentity").size());
            // compareTo is used instead of equals so that 10 and 10.00 count as equal regardless
            // of scale.
            assertEquals(0, new BigDecimal(10).compareTo(opr.getBigDecimal("oprqty")));
        }
        // Each string is seq:oprno:accounting org:declaration row count, so this checks numbering,
        // the per-operation org 3002 on operation 20 and its single repsubentryentity row.
        assertEquals("[1:10:3001:0, 2:20:3002:1]", rows.toString());
        DynamicObject act = plan.getDynamicObjectCollection("oprentryentity").get(1)
                .getDynamicObjectCollection("repsubentryentity").get(0);
        assertEquals(3041L, act.getLong("repactivity.id"));
    }

    @Test
    void deleteRemovesUnauditedPlans() {
        assertTrue(run("delete", "prop_mftorder", 3121).isSuccess());
        // Deleting order 3121 removes both the order and its plan 3301, while plan 3303 must
        // remain.
        assertNull(stored("prop_mftorder", 3121));
        assertNull(stored("prop_manftech", 3301));
        assertNotNull(stored("prop_manftech", 3303));
    }

    @Test
    void auditedPlanRefusesDeleteAndRollsBack() {
        // Both orders go in one batch; the failure on MO-4 must leave 3121 and its plan 3301 in
        // place, so nothing in the batch is deleted.
        OperationResult result = OperationServiceHelper.executeOperate("delete", "prop_mftorder",
                new Object[]{3121L, 3131L}, OperateOption.create());
        assertFalse(result.isSuccess());
        assertTrue(result.getMessage().contains("MO-4"), result.getMessage());
        assertNotNull(stored("prop_mftorder", 3121));
        assertNotNull(stored("prop_mftorder", 3131));
        assertNotNull(stored("prop_manftech", 3301));
    }

    @Test
    void releaseReportsFailuresByOrderRow() {
        // The option is a JSON object mapping a bill number to the order entry ids to release.
        OperationResult result = run("release", "prop_mftorder", 3121, "operateOption", "{\"MO-3\":[3122,3123]}");
        // the plan of row 1 is released; the one linked from row 2 is no longer stored
        assertEquals(1, result.getAllErrorOrValidateInfo().size());
        IOperateInfo error = result.getAllErrorOrValidateInfo().get(0);
        // The single error carries primary key 3399 rather than the order's id, and the message
        // repeats that number.
        assertEquals(3399L, error.getPkValue());
        assertTrue(error.getMessage().startsWith("自动下达工序计划失败:流程工单["), error.getMessage());
        assertTrue(error.getMessage().contains("3399"), error.getMessage());
        // A plain JSON array of entry ids is accepted too; releasing only entry 3122 succeeds.
        assertTrue(run("release", "prop_mftorder", 3121, "operateOption", "[3122]").isSuccess());
    }

    @Test
    void unreleaseReportsFailures() {
        // Entry ids given as strings are accepted as well as numbers.
        assertTrue(run("unrelease", "prop_mftorder", 3121, "operateOption", "[\"3122\"]").isSuccess());
        OperationResult result = run("unrelease", "prop_mftorder", 3121, "operateOption", "[3123]");
        assertFalse(result.isSuccess());
        // The failure on entry 3123 surfaces as the result's overall message, not only in the
        // per-row errors.
        assertTrue(result.getMessage().startsWith("自动反执行至确认工序计划失败"), result.getMessage());
    }

    @Test
    void stockInitBillSaveSetsUseAndWipQty() {
        assertTrue(run("save", "prop_mftstock", 3201).isSuccess());
        List<DynamicObject> lines = stored("prop_mftstock", 3201).getDynamicObjectCollection("stockentry");
        // 20 * reported 4 / ordered 10 = 8 used, 15 issued - 8 = 7 in process
        assertEquals(0, new BigDecimal(8).compareTo(lines.get(0).getBigDecimal("useqty")));
        assertEquals(0, new BigDecimal(7).compareTo(lines.get(0).getBigDecimal("wipqty")));
        // iscannegative keeps its useqty
        assertEquals(0, new BigDecimal(5).compareTo(lines.get(1).getBigDecimal("useqty")));
        // The second line keeps its stored useqty of 5, and its wipqty comes out as 1.
        assertEquals(0, BigDecimal.ONE.compareTo(lines.get(1).getBigDecimal("wipqty")));
    }
}
