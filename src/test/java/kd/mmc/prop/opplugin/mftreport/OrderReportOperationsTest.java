/*
 * Runs the order report operations end to end against data loaded from orderreport.json before
 * each test. The cases cover the push from an order and its draft lines, save and submit checks,
 * audit with material requisition control and inbound-bill generation, the unaudit status check
 * and back-flush calls, and inbound-bill units, quantities and settlement organization. Helpers
 * wrap operations by key, pushes by rule id, and indexed reads from the store.
 */
package kd.mmc.prop.opplugin.mftreport;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.standin.Settings;
import kd.bos.standin.Store;
import kd.bos.standin.Values;
import kd.mmc.prop.TestData;
import kd.scmc.im.mservice.MdcBackFlushUpdateBFStatusService;

/** Order report push, save/submit, audit, unaudit, back-flush flag, in-bill plug-ins. */
public class OrderReportOperationsTest {
    private static final String REPORT = "prop_mftorderreport";

    /**
     * Reloading the data and clearing the recorded back-flush calls keeps each test independent of
     * the order in which tests run.
     */
    @BeforeEach
    void load() {
        TestData.load("orderreport.json");
        MdcBackFlushUpdateBFStatusService.CALLS.clear();
    }

    /**
     * Runs an operation on report bills by primary key, with no operation option.
     */
    private static OperationResult op(String key, Object... ids) {
        return OperationServiceHelper.executeOperate(key, REPORT, ids, null);
    }

    /**
     * Pushes one selected bill by primary key through the given rule id.
     */
    private static ConvertOperationResult push(String rule, Object id) {
        PushArgs args = new PushArgs();
        args.setRuleId(rule);
        ListSelectedRow row = new ListSelectedRow();
        row.setPrimaryKeyValue(id);
        args.setSelectedRows(Collections.singletonList(row));
        return ConvertServiceHelper.push(args);
    }

    private static DynamicObject row(String entity, int index) {
        return Store.rows(entity).get(index);
    }

    /**
     * Joins errors and warnings into one string, since some checks only warn.
     */
    private static String messages(OperationResult r) {
        return r.getAllErrorOrValidateInfo() + " " + r.getWarnings();
    }

    @Test
    void pushDrawsOpenEntriesWithBookDateAndActivities() {
        // Pushes order 1 to a report and saves it, so the defaults are applied before the
        // assertions.
        ConvertOperationResult r = push("prop_mftorder_mftorderreport", 1L);
        assertTrue(r.isSuccess(), r.getMessage());
        DynamicObject report = r.loadTargetDataObjects(null, null).get(0);
        assertTrue(OperationServiceHelper.executeOperate("save", REPORT, new Object[]{report}, null).isSuccess());
        DynamicObject saved = Store.loadById(REPORT, report.getPkValue());
        // entry 12 is at its report maximum; 13 is not controlled
        assertEquals(Arrays.asList(11L, 13L), Arrays.asList(saved.getDynamicObjectCollection("sumentry").get(0).getLong("mftentryid"),
                saved.getDynamicObjectCollection("sumentry").get(1).getLong("mftentryid")));
        // Only the date part of the formatted bookdate is compared.
        assertEquals("2026-12-01", Values.format(saved.getDate("bookdate")).substring(0, 10));
        List<DynamicObject> acts = saved.getDynamicObjectCollection("sumentry").get(0).getDynamicObjectCollection("subentryentity");
        assertEquals(1, acts.size());
        assertEquals(601L, acts.get(0).getLong("repactivity.id"));
        // compareTo ignores scale, so 6 and 6.00 both pass.
        assertEquals(0, acts.get(0).getBigDecimal("repactualqty").compareTo(java.math.BigDecimal.valueOf(6)));
    }

    @Test
    void saveAndSubmitCheckTheBill() {
        assertTrue(op("save", 5L).isSuccess());
        OperationResult r = op("submit", 5L);
        assertTrue(r.isSuccess(), r.getMessage());
        // A successful submit leaves the bill in status B.
        assertEquals("B", Store.loadById(REPORT, 5L).getString("billstatus"));
    }

    @Test
    void quantitySumTimesAndMissingOrderEntryRefuse() {
        DynamicObject bill = Store.loadById(REPORT, 5L);
        DynamicObject entry = bill.getDynamicObjectCollection("sumentry").get(0);
        // Each change triggers one save check: the report quantity on row 1, an activity start
        // time on row 1, and a row 2 pointing at an order entry that does not exist.
        entry.set("qualifyqty", 20);
        entry.getDynamicObjectCollection("subentryentity").get(0).set("repactualbegintime", Values.parseDate("2026-11-21"));
        bill.getDynamicObjectCollection("sumentry").get(1).set("mftentryid", 999L);
        // The missing-entry message reports the manufacturerow value, 7.
        bill.getDynamicObjectCollection("sumentry").get(1).set("manufacturerow", 7);
        String save = messages(OperationServiceHelper.executeOperate("save", REPORT, new Object[]{bill}, null));
        assertTrue(save.contains("第1行，【汇报数量】"), save);
        assertTrue(save.contains("第1行所对应的活动第1行"), save);
        assertTrue(save.contains("生产工单第7行不存在"), save);
        OperationResult submit = OperationServiceHelper.executeOperate("submit", REPORT, new Object[]{bill}, null);
        assertFalse(submit.isSuccess());
        // The submit fails, but the missing-entry message is not among its messages.
        assertFalse(messages(submit).contains("不存在"));
    }

    @Test
    void auditPushesAutoWarehouseRowsIntoNumberedInBills() {
        DynamicObject bill = Store.loadById(REPORT, 5L);
        // beside the C row of MO-1, a non-C row of another order
        DynamicObject other = bill.getDynamicObjectCollection("sumentry").get(1);
        other.set("mftentryid", 21L);
        other.set("manufacturenun", "MO-2");
        other.set("matertype", "A");
        OperationResult r = OperationServiceHelper.executeOperate("audit", REPORT, new Object[]{bill}, null);
        assertTrue(r.isSuccess(), r.getMessage());
        // Warning control: the shortfall is only a warning, so the audit still succeeds. 10.4999
        // is the required quantity rounded to four decimals, and 2 is the issued quantity.
        assertTrue(messages(r).contains("物料C-1：应领用10.4999，实际领用2"), messages(r));
        assertEquals(2, bill.getDynamicObjectCollection("sumentry").size());
        // Only the C row of MO-1 produces an inbound bill, with one line.
        assertEquals(1, Store.rows("im_mdc_mftmanuinbill").size());
        DynamicObject in = row("im_mdc_mftmanuinbill", 0);
        assertTrue(in.getString("billno").startsWith("IN-"));
        assertEquals(1, in.getDynamicObjectCollection("billentry").size());
        assertEquals(2L, in.getLong("settleorg.id"));
        // The audit leaves a wipqty value on the first stock line.
        assertTrue(row("prop_mftstock", 0).getDynamicObjectCollection("stockentry").get(0).containsProperty("wipqty"));
        // After the audit the bill is in status C.
        assertEquals("C", Store.loadById(REPORT, 5L).getString("billstatus"));
    }

    @Test
    void strongControlIsAnErrorAndAuditNeedsACodeRule() {
        // Control B makes the shortfall an error, so the audit fails and the status stays B.
        row("mpdm_transactproduct", 0).set("reportcontrol", "B");
        assertFalse(op("audit", 5L).isSuccess());
        assertEquals("B", Store.loadById(REPORT, 5L).getString("billstatus"));
        row("mpdm_transactproduct", 0).set("reportcontrol", "A");
        // The code-rule setting is removed for this case and restored in finally, so later tests
        // keep it.
        String rule = Settings.get("coderule.im_mdc_mftmanuinbill");
        Settings.set("coderule.im_mdc_mftmanuinbill", null);
        try {
            OperationResult r = op("audit", 5L);
            assertTrue(r.getMessage().contains("下游单据没有编码规则不能生成"), r.getMessage());
            // Failing on the missing number saves no inbound bill.
            assertTrue(Store.rows("im_mdc_mftmanuinbill").isEmpty());
        } finally {
            Settings.set("coderule.im_mdc_mftmanuinbill", rule);
        }
    }

    @Test
    void unauditAsksTheOrderService() {
        // Unaudit passes while every order entry is in status A and is refused once entry 2 is set
        // to B.
        assertTrue(op("unaudit", 5L).isSuccess());
        row("prop_mftorder", 0).getDynamicObjectCollection("treeentryentity").get(1).set("bizstatus", "B");
        OperationResult r = op("unaudit", 5L);
        assertEquals("汇总分录第2行对应的生产工单MO-1第2行业务状态不是正常，不允许反审核。", r.getMessage());
    }

    @Test
    void backFlushCalledOnceWithAllEntriesAndNotWithout() {
        // Two bills in one unaudit give a single back-flush call carrying the entries of both and
        // the report entity key.
        assertTrue(op("unaudit", 5L, 6L).isSuccess());
        assertEquals(1, MdcBackFlushUpdateBFStatusService.CALLS.size());
        assertEquals(Arrays.asList(51L, 52L), MdcBackFlushUpdateBFStatusService.CALLS.get(0)[0]);
        assertEquals(REPORT, MdcBackFlushUpdateBFStatusService.CALLS.get(0)[1]);
        MdcBackFlushUpdateBFStatusService.CALLS.clear();
        // Audit never calls the back-flush service.
        assertTrue(op("audit", 6L).isSuccess());
        assertTrue(MdcBackFlushUpdateBFStatusService.CALLS.isEmpty());
    }

    @Test
    void inBillUnitsAndQtyUnderEachRoundingMode() {
        // Each row holds a precision-account value, the expected qty and the expected baseqty; for
        // example "2" expects 6.66 and 20.00.
        String[][] modes = {{"1", "6.67", "20.00"}, {"2", "6.66", "20.00"}, {"3", "6.67", "20.01"}};
        for (String[] mode : modes) {
            DynamicObject entry = row(REPORT, 0).getDynamicObjectCollection("sumentry").get(0);
            entry.set("material.inventoryunit.precisionaccount", mode[0]);
            entry.set("baseunit.precisionaccount", mode[0]);
            // The same inbound-bill rule that the settleOrg test uses.
            ConvertOperationResult r = push("1947815395033405440", 5L);
            assertTrue(r.isSuccess(), r.getMessage());
            DynamicObject line = r.loadTargetDataObjects(null, null).get(0).getDynamicObjectCollection("billentry").get(0);
            assertEquals(802L, line.getLong("unit.id"));
            assertEquals(803L, line.getLong("unit2nd.id"));
            // The mode value is the failure message, so a failing row can be identified.
            assertEquals(mode[1], line.getBigDecimal("qty").toPlainString(), mode[0]);
            assertEquals(mode[2], line.getBigDecimal("baseqty").toPlainString(), mode[0]);
        }
    }

    @Test
    void settleOrgIsTheCompanyOfBizorg() {
        // Organization 2 gives settleorg 2.
        assertEquals(2L, push("1947815395033405440", 5L).loadTargetDataObjects(null, null).get(0).getLong("settleorg.id"));
        // With organization 3 on the report, the inbound bill has no settleorg.
        row(REPORT, 0).set("org", Store.loadById("bos_org", 3L));
        assertNull(push("1947815395033405440", 5L).loadTargetDataObjects(null, null).get(0).get("settleorg"));
    }
}
