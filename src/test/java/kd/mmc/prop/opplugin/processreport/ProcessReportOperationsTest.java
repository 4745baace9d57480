/*
 * Tests cover the process report bill (prop_processreportbill) from its creation by pushing one
 * operation row of plan 5200 through a fixed conversion rule, then through save, submit, audit and
 * unaudit. They check the pushed quantities and orgs, validator errors and warnings, write-back
 * into the plan's declaration rows, the warehousing rows, use quantities on stock bill 5500,
 * inbound bills, and the extra reports created when a milestone operation is audited. Before each
 * test processreport.json is reloaded. The update helper changes stored rows directly through
 * Store to set up each case, and messages flattens errors and warnings into text for the asserts.
 */
package kd.mmc.prop.opplugin.processreport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.standin.ConvertRunner;
import kd.bos.standin.Store;
import kd.mmc.prop.TestData;

public class ProcessReportOperationsTest {
    private static final String BILL = "prop_processreportbill";

    @BeforeEach
    public void load() {
        TestData.load("processreport.json");
    }

    /**
     * Only the conversion rule id identifies the conversion; no source or target entity numbers
     * are set, and one operation row of plan 5200 is selected.
     */
    private static ConvertOperationResult push(long oprEntryId) {
        ListSelectedRow row = new ListSelectedRow(5200L);
        row.setEntryEntityKey("oprentryentity");
        row.setEntryPrimaryKeyValue(oprEntryId);
        PushArgs args = new PushArgs();
        args.setRuleId("1936909675832332288");
        args.getSelectedRows().add(row);
        return ConvertServiceHelper.push(args);
    }

    /** Pushes the plan's operation row into a saved process report; its id. */
    private static Object report(long oprEntryId) {
        // All pushed bills are saved in one call, but only the first one's primary key is
        // returned.
        DynamicObject[] bills = push(oprEntryId).loadTargetDataObjects(null, null).toArray(new DynamicObject[0]);
        assertTrue(OperationServiceHelper.executeOperate("save", BILL, bills, null).isSuccess());
        return bills[0].getPkValue();
    }

    private static OperationResult run(String op, Object id, String... options) {
        OperateOption option = OperateOption.create();
        // Every option name passed in is set to the string "true", so run(op, id,
        // "processreportaudit") turns that flag on.
        Arrays.stream(options).forEach(o -> option.setVariableValue(o, "true"));
        return OperationServiceHelper.executeOperate(op, BILL, new Object[]{id}, option);
    }

    /**
     * Errors and warnings are joined one per line as "level:message", which lets tests assert on
     * "Warning:" and "Error:" prefixes.
     */
    private static String messages(OperationResult result) {
        return Stream.concat(result.getAllErrorOrValidateInfo().stream(), result.getWarnings().stream())
                .map(i -> i.getLevel() + ":" + i.getMessage()).collect(Collectors.joining("\n"));
    }

    /**
     * Loads the row, lets the caller change it and saves it straight back through Store rather
     * than through an operation.
     */
    private static void update(String entity, Object id, Consumer<DynamicObject> change) {
        DynamicObject bill = Store.loadById(entity, id);
        change.accept(bill);
        Store.save(new DynamicObject[]{bill});
    }

    private static DynamicObject row(DynamicObject bill, String key, int i) {
        return bill.getDynamicObjectCollection(key).get(i);
    }

    private static DynamicObject sumentry(Object id) {
        return row(Store.loadById(BILL, id), "sumentry", 0);
    }

    /**
     * Reads the declaration rows under the first operation row of plan 5200 as they are currently
     * stored.
     */
    private static DynamicObjectCollection planReps() {
        return row(Store.loadById("prop_manftech", 5200L), "oprentryentity", 0).getDynamicObjectCollection("repsubentryentity");
    }

    @Test
    public void pushBuildsReportWithBaseQtyQualityOrgByProductsAndDeclarations() {
        // The pushed bill is inspected without saving it.
        DynamicObject bill = push(5201L).loadTargetDataObjects(null, null).get(0);
        DynamicObject entry = row(bill, "sumentry", 0);
        assertEquals("2026-03-10", bill.getString("bookdate"));
        // operation unit to base: qty * headqty 1 / operationqty 2
        assertEquals(4, entry.getBigDecimal("completbaseqty").intValue());
        assertEquals(4, entry.getBigDecimal("qualifybaseqty").intValue());
        // The quality org, 5002, is filled in on the entry.
        assertEquals(5002L, entry.getLong("qualityorg"));
        DynamicObject byProduct = row(entry, "otherproductentity", 0);
        // The by-product row records its source order entry id as the string "5102".
        assertEquals("5102", byProduct.getString("srcorderentryid2"));
        assertEquals(5001L, byProduct.getLong("inwarconsigner2"));
        DynamicObject rep = row(entry, "repsubentryentity", 0);
        assertEquals(5061L, rep.getLong("repactivity"));
        // The declaration row takes activity 5061 with an actual quantity of 6.
        assertEquals(6, rep.getBigDecimal("repactualqty").intValue());
        // inspection type 1011 without first inspection: no quality org
        assertNull(row(push(5202L).loadTargetDataObjects(null, null).get(0), "sumentry", 0).get("qualityorg"));
        // a row without order entry refuses the push
        update("prop_manftech", 5200L, p -> p.set("mftentryseq", null));
        ConvertOperationResult refused = push(5201L);
        assertFalse(refused.isSuccess());
        assertEquals("工单分录行为空", refused.getMessage());
    }

    @Test
    public void drawFilterLimitsSourcesToTargetOrg() {
        Object id = report(5201L);
        // While the report has an org, drawing finds only plan 5200; once the org is cleared, plan
        // 5300 is found as well.
        assertEquals(Arrays.asList(5200L), ConvertRunner.draw("1936909675832332288", id));
        update(BILL, id, b -> b.set("org", null));
        assertEquals(Arrays.asList(5200L, 5300L), ConvertRunner.draw("1936909675832332288", id));
    }

    @Test
    public void submitRefusesStaffSumsNotAddingUpAndMissingQualityOrg() {
        Object id = report(5201L);
        update(BILL, id, b -> {
            // In the "qty" staff mode the child rows' quantities must add up to the reported
            // quantity, and here they give only 3; the cleared quality org adds a second error in
            // the same run.
            b.set("staffreport", "qty");
            DynamicObject entry = row(b, "sumentry", 0);
            entry.getDynamicObjectCollection("childreportentity").addNew().set("qtyfield", 3);
            entry.getDynamicObjectCollection("childreportentity").addNew().set("proportion", 60);
            entry.set("qualityorg", null);
        });
        OperationResult result = run("submit", id);
        assertFalse(result.isSuccess());
        assertTrue(messages(result).contains("汇报数量应等于汇报人员数量总和"));
        assertTrue(messages(result).contains("质检组织必录"));
        // Switching to "cooportion" checks the proportions instead, and the single 60 does not
        // reach 100.
        update(BILL, id, b -> b.set("staffreport", "cooportion"));
        assertTrue(messages(run("submit", id)).contains("汇报比例之和应等于百分之百"));
        // After both refused submits, the bill remains in status A.
        assertEquals("A", Store.loadById(BILL, id).getString("billstatus"));
    }

    @Test
    public void auditChecksPlanAndOrderStatus() {
        Object id = report(5201L);
        // Sets the report's confirmoprstatus and puts the plan's order entry into status B, so the
        // audit can only warn.
        update(BILL, id, b -> row(b, "sumentry", 0).set("confirmoprstatus", "10070"));
        update("prop_mftorder", 5100L, o -> row(o, "treeentryentity", 0).set("bizstatus", "B"));
        // qualified below the operation quantity: start check; else finish check; both only warn
        assertTrue(messages(run("audit", id)).contains("Warning:流程生产工单[MO-5]第[1]行的业务状态不为正常，MT-5不允许执行至开工。"));
        update("prop_manftech", 5200L, p -> row(p, "oprentryentity", 0).set("oprtotalqualifiedqty", 8));
        assertTrue(messages(run("audit", id)).contains("Warning:流程生产工单[MO-5]第[1]行的业务状态不为正常，MT-5不允许执行至完工。"));
        update("prop_manftech", 5200L, p -> p.set("billstatus", "B"));
        assertTrue(messages(run("audit", id)).contains("Warning:流程工序计划[MT-5]未审核。"));
        // the report's order entry not in status A blocks
        update(BILL, id, b -> row(b, "sumentry", 0).set("manufactureentryid.bizstatus", "B"));
        // This time the report's own order entry is in status B, which fails the audit instead of
        // warning.
        OperationResult result = run("audit", id);
        assertFalse(result.isSuccess());
        assertTrue(messages(result).contains("Error:生产工单[MO-5]第[1]行的业务状态不为正常"));
    }

    @Test
    public void unauditChecksClosedPeriodReworkQtyAndOrderStatus() {
        Object id = report(5201L);
        update(BILL, id, b -> row(b, "sumentry", 0).set("checkreworkqty", 2));
        // rework 2 = plan rework 3 - pushed 1: allowed
        assertTrue(run("unaudit", id).isSuccess());
        update(BILL, id, b -> {
            row(b, "sumentry", 0).set("checkreworkqty", 3);
            row(b, "sumentry", 0).set("manufactureentryid.bizstatus", "B");
        });
        // A close date equal to the report's book date puts it in a closed period.
        update("bos_org", 5001L, o -> o.set("closedate", "2026-03-10"));
        // All three refusals, closed period, rework quantity and order status, appear together in
        // one result.
        OperationResult result = run("unaudit", id);
        assertFalse(result.isSuccess());
        String messages = messages(result);
        assertTrue(messages.contains("(Production org 5)已关账"));
        assertTrue(messages.contains("分录行的返工数量大于"));
        assertTrue(messages.contains("第[1]行的业务状态不为正常"));
    }

    @Test
    public void prepOpAddsTheFieldsTheOperationsRead() {
        PreparePropertysEventArgs e = new PreparePropertysEventArgs();
        // The handler is called directly; the assert checks that these keys are a subset of those
        // added, not the exact set.
        new ProcessReportPrepOp().onPreparePropertys(e);
        assertTrue(e.getFieldKeys().containsAll(Arrays.asList("org", "bookdate", "transactiontype", "sumentry", "oprentry",
                "manufactureentryid", "qualityorg", "childreportentity", "repsubentryentity", "subentryentity1",
                "srcorderentryid2", "material2", "produceunit2", "qualifyqty2", "warehouse2", "conformityqty3")));
    }

    @Test
    public void submitAndAuditWriteBackAndBuildWarehousingRowsUnauditRemovesThem() {
        Object id = report(5201L);
        // Submit writes the report's declaration row back to the plan as a second row whose
        // srcentryid is that row's primary key as text.
        assertTrue(run("submit", id).isSuccess());
        DynamicObject entry = sumentry(id);
        assertEquals(2, planReps().size());
        assertEquals(row(entry, "repsubentryentity", 0).getPkValue().toString(), planReps().get(1).getString("srcentryid"));
        // main product: base qty 4, in the base unit 40 (order unit box = 10 pcs); by-product as reported
        DynamicObject main = row(entry, "subentryentity1", 0);
        assertEquals(4, main.getBigDecimal("qualifyqty3").intValue());
        assertEquals(40, main.getBigDecimal("conformityqty3").intValue());
        assertEquals(5001L, main.getLong("inwarconsigner3"));
        DynamicObject byProduct = row(entry, "subentryentity1", 1);
        // The by-product follows the main product with seq 2, material 5022 and its reported
        // quantity of 2.
        assertEquals(2, byProduct.getInt("seq"));
        assertEquals(5022L, byProduct.getLong("material3"));
        assertEquals(2, byProduct.getBigDecimal("conformityqty3").intValue());
        assertEquals(5001L, byProduct.getLong("inwarconsigner3"));
        // audit copies the declaration rows again; unaudit removes all the copies, not the plan's own row
        assertTrue(run("audit", id, "processreportaudit").isSuccess());
        // After audit the plan holds three declaration rows.
        assertEquals(3, planReps().size());
        assertTrue(run("unaudit", id).isSuccess());
        assertEquals(1, planReps().size());
        // Only the plan's own row 5206 remains after unaudit.
        assertEquals(5206L, planReps().get(0).getPkValue());
        // Unaudit also empties the report's warehousing rows.
        assertTrue(sumentry(id).getDynamicObjectCollection("subentryentity1").isEmpty());
        // a by-product row drawn from another order's entry finds that entry
        DynamicObject other = Store.loadById("prop_mftorder", 5100L).copy();
        other.set("id", 5110L);
        row(other, "treeentryentity", 0).set("id", 5111L);
        row(other, "treeentryentity", 1).set("id", 5112L);
        row(other, "treeentryentity", 1).set("seq", 7);
        Store.save(new DynamicObject[]{other});
        update(BILL, id, b -> row(row(b, "sumentry", 0), "otherproductentity", 0).set("srcorderentryid2", "5112"));
        assertTrue(run("submit", id).isSuccess());
        // The row number of the second warehousing row is taken from that other order's entry seq,
        // 7.
        assertEquals(7, row(sumentry(id), "subentryentity1", 1).getInt("manufacturerow3"));
    }

    @Test
    public void auditRecalculatesUseQtyAndSavesInBills() {
        Object id = report(5201L);
        // The submit result is not asserted; only the audit's outcome is checked.
        run("submit", id);
        OperationResult result = run("audit", id, "processreportaudit");
        assertTrue(result.isSuccess(), messages(result));
        // use quantity = demand 160 * order reported 4 / order qty 8
        assertEquals(80, row(Store.loadById("prop_mftstock", 5500L), "stockentry", 0).getBigDecimal("useqty").intValue());
        // Exactly one inbound bill is created, numbered with the IN- prefix, with two entry rows.
        List<DynamicObject> inBills = Store.rows("im_mdc_mftmanuinbill");
        assertEquals(1, inBills.size());
        assertTrue(inBills.get(0).getString("billno").startsWith("IN-"));
        assertEquals(2, inBills.get(0).getDynamicObjectCollection("billentry").size());
    }

    @Test
    public void auditPickShortageWarnsWithProcessReportAuditElseBlocks() {
        Object id = report(5201L);
        run("submit", id);
        // Without the processreportaudit flag, the pick shortage fails the audit.
        OperationResult blocked = run("audit", id);
        assertFalse(blocked.isSuccess());
        assertTrue(messages(blocked).contains("Error:存在未完全领料的物料：工序汇报产品编码[P-5]"));
        // The message shows the required and issued quantities, 8.00 and 1.00, at two decimals.
        assertTrue(messages(blocked).contains("物料编码[C-5] 物料名称[Component 5]应领用[8.00]，实际领用[1.00]"));
        // required 160.1 * 8 / 160 = 8.005: the head unit's rounding code 1 rounds half up, above the 7.995 issued,
        // shown in the unit's two decimals
        update("prop_mftstock", 5500L, s -> row(s, "stockentry", 0).set("demandqty", new BigDecimal("160.1")));
        update("prop_mftstock", 5500L, s -> row(s, "stockentry", 0).set("actissueqty", new BigDecimal("7.995")));
        assertTrue(messages(run("audit", id)).contains("应领用[8.01]，实际领用[8.00]"));
        // With the flag the same shortage passes and is reported only as a warning.
        OperationResult warned = run("audit", id, "processreportaudit");
        assertTrue(warned.isSuccess());
        assertTrue(messages(warned).contains("Warning:存在未完全领料的物料"));
    }

    @Test
    public void milestoneAuditReportsPrecedingOperationsCappedAtItsQuantity() {
        Object id = report(5203L);
        run("submit", id);
        OperationResult result = run("audit", id);
        assertTrue(result.isSuccess(), messages(result));
        // Every stored report other than the audited one counts as created by the audit; exactly
        // one is expected, already in status C.
        List<DynamicObject> auto = Store.rows(BILL).stream().filter(b -> !id.equals(b.getPkValue())).collect(Collectors.toList());
        assertEquals(1, auto.size());
        assertEquals("C", auto.get(0).getString("billstatus"));
        // operation 10: base 4 under the milestone's 6 stays; operation 20: base 8 capped at 6
        DynamicObjectCollection rows = auto.get(0).getDynamicObjectCollection("sumentry");
        assertEquals(4, rows.get(0).getBigDecimal("completbaseqty").intValue());
        assertEquals(8, rows.get(0).getBigDecimal("completqty").intValue());
        assertEquals(6, rows.get(1).getBigDecimal("completbaseqty").intValue());
        assertEquals(6, rows.get(1).getBigDecimal("qualifyqty").intValue());
        // The capped row records the milestone report's id as its processid.
        assertEquals(id, rows.get(1).get("processid"));
        // a bill with a zero base quantity is dropped
        load();
        // Gives the plan's second operation row a quantity of zero before pushing the milestone
        // again.
        update("prop_manftech", 5200L, p -> row(p, "oprentryentity", 1).set("oprqty", 0));
        Object id2 = report(5203L);
        run("submit", id2);
        assertTrue(run("audit", id2).isSuccess());
        // Only the milestone report itself is stored, because the created bill was dropped.
        assertEquals(1, Store.rows(BILL).size());
    }
}
