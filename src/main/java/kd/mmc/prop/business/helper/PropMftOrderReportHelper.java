/*
 * Holds two checks used by order report operations. The first compares each component's issued
 * quantity with the quantity required for the cumulative reported amount, and files every
 * shortfall under the strong-control or warning list chosen by the order's transaction type. The
 * second evaluates a JEXL formula whose variables are the field values of a report row and its
 * process activity; WriteRepSubentryBOTPHelper also uses it for declaration lines.
 */
package kd.mmc.prop.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.MapContext;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 工单汇报单：完工领料检查、标准衡量公式计算
 */
public class PropMftOrderReportHelper {
    /**
     * A strict engine throws on undefined variables or null operands instead of yielding null, so
     * a formula naming a missing field fails rather than returning a wrong number.
     */
    private static final JexlEngine JEXL = new JexlBuilder().strict(true).create();

    /**
     * 勾选了检查领料的汇总分录：工单分录的组件(prop_mftstock)实际领用数小于汇报数量应领用数时，
     * 按工单事务类型的汇报控制放入强控(B)或警告(A)结果集；工单分录不存在时放入拦截结果集。
     */
    public static Map<String, List<String>> checkCompleteMaterialRequisition(DynamicObject sumentry) {
        // All three lists are put in the map before any early return, so callers can read every
        // key without a null check.
        Map<String, List<String>> result = new HashMap<>(4);
        List<String> errors = new ArrayList<>(2);
        List<String> strongs = new ArrayList<>(2);
        List<String> warns = new ArrayList<>(2);
        result.put("errorMsgResult", errors);
        result.put("strongControlResult", strongs);
        result.put("warnResult", warns);
        if (!sumentry.getBoolean("ischeckmaterial")) {
            return result;
        }
        long entryId = sumentry.getLong("mftentryid");
        DynamicObject order = null;
        DynamicObject orderEntry = null;
        // The query matches the order by entry id, and the inner loop then picks out the entry
        // with exactly that id.
        for (DynamicObject bill : BusinessDataServiceHelper.load("prop_mftorder", "billno,transactiontype,treeentryentity",
                new QFilter("treeentryentity.id", "=", entryId).toArray())) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("treeentryentity")) {
                if (entry.getLong("id") == entryId) {
                    order = bill;
                    orderEntry = entry;
                }
            }
        }
        // A missing order entry is reported under errorMsgResult with the summary row's seq, and
        // no requisition check runs.
        if (orderEntry == null) {
            errors.add(String.format(ResManager.loadKDString("汇总分录第%s行对应的生产工单分录不存在，无法检查领料。",
                    "PropMftOrderReportHelper_0", "mmc-prop-business", new Object[0]), sumentry.getInt("seq")));
            return result;
        }
        DynamicObject type = order.getDynamicObject("transactiontype");
        if (type != null) {
            // Reloads the full transaction type from cache to read its report flags; if the cache
            // returns null, the referenced object is used as it is.
            DynamicObject stored = BusinessDataServiceHelper.loadSingleFromCache(type.getPkValue(), "mpdm_transactproduct");
            type = stored == null ? type : stored;
        }
        if (type == null || !type.getBoolean("isreportpick")) {
            return result;
        }
        String control = type.getString("reportcontrol");
        // Control B goes to the strong-control list and A to the warning list; any other value
        // turns the check off.
        List<String> target = "B".equals(control) ? strongs : "A".equals(control) ? warns : null;
        if (target == null) {
            return result;
        }
        String rang = type.getString("reportcontrolrang");
        BigDecimal orderQty = orderEntry.getBigDecimal("qty");
        // Cumulative: quantity already reported on the order entry plus this row's completed
        // quantity.
        BigDecimal reportQty = orderEntry.getBigDecimal("reportqty").add(sumentry.getBigDecimal("completqty"));
        for (DynamicObject stock : BusinessDataServiceHelper.load("prop_mftstock", "stockentry",
                new QFilter("orderentryid.id", "=", entryId).toArray())) {
            for (DynamicObject line : stock.getDynamicObjectCollection("stockentry")) {
                // Bulk materials and lines with issue mode C are never checked.
                boolean other = line.getBoolean("isbulkmaterial") || "C".equals(line.getString("issuemode"));
                // Range A checks only lines whose isbackflush is A, range B only key parts, range
                // C every line, and any other range no line.
                boolean inRange = "A".equals(rang) ? "A".equals(line.getString("isbackflush"))
                        : "B".equals(rang) ? line.getBoolean("iskeypart") : "C".equals(rang);
                if (other || !inRange) {
                    continue;
                }
                // 应领用 = (需求量 - 固定损耗) * 累计汇报数量 / 工单数量；固定数量类型取需求量
                BigDecimal demand = line.getBigDecimal("demandqty");
                // Example: demand 21, fixscrap 0, reportQty 10, orderQty 20 gives 21 × 10 / 20 =
                // 10.5000 at four decimals. Quantity type B, or an order quantity of zero, takes
                // the demand as it is, which also avoids dividing by zero.
                BigDecimal required = "B".equals(line.getString("qtytype")) || orderQty.signum() == 0 ? demand
                        : demand.subtract(line.getBigDecimal("fixscrap")).multiply(reportQty).divide(orderQty, 4, RoundingMode.HALF_UP);
                // Issued = actual issued − rejected + fed.
                BigDecimal issued = line.getBigDecimal("actissueqty").subtract(line.getBigDecimal("rejectedqty"))
                        .add(line.getBigDecimal("feedingqty"));
                // Strictly less: an issued quantity equal to the required one passes.
                if (issued.compareTo(required) < 0) {
                    target.add(String.format(ResManager.loadKDString("生产工单%1$s第%2$s行存在未完全领料的物料%3$s：应领用%4$s，实际领用%5$s。",
                            "PropMftOrderReportHelper_1", "mmc-prop-business", new Object[0]), order.getString("billno"),
                            orderEntry.getInt("seq"), line.getString("materialid.number"),
                            required.stripTrailingZeros().toPlainString(), issued.stripTrailingZeros().toPlainString()));
                }
            }
        }
        return result;
    }

    /**
     * 按标准衡量公式(汇报行的公式，否则活动的公式)计算标准衡量值；公式中的变量取汇报行和活动的字段值。
     * 无公式时为0，公式有误时抛出异常。
     */
    public static BigDecimal runFormula(DynamicObject subentry, DynamicObject processactivity) {
        // The report row's own formula takes priority over the activity's.
        DynamicObject formula = subentry.getDynamicObject("actstandardformula");
        if (formula == null && processactivity != null) {
            formula = processactivity.getDynamicObject("standardformula");
        }
        if (formula == null) {
            return BigDecimal.ZERO;
        }
        // Reloads the formula record from cache to get its expression text, falling back to the
        // referenced object.
        DynamicObject stored = BusinessDataServiceHelper.loadSingleFromCache(formula.getPkValue(), "mpdm_processformula");
        String expression = (stored == null ? formula : stored).getString("formula");
        // A null or blank expression yields 0, just as having no formula does.
        if (expression == null || expression.trim().isEmpty()) {
            return BigDecimal.ZERO;
        }
        MapContext context = new MapContext();
        // The activity goes first and the report row second, so on a shared property name the
        // row's value overwrites the activity's.
        for (DynamicObject row : new DynamicObject[]{processactivity, subentry}) {
            if (row == null) {
                continue;
            }
            for (Map.Entry<String, Object> e : row.getProperties().entrySet()) {
                Object v = e.getValue();
                // Reference and collection values are left out. Numbers become BigDecimal through
                // their text, so formula arithmetic runs in BigDecimal.
                if (!(v instanceof DynamicObject) && !(v instanceof DynamicObjectCollection)) {
                    context.set(e.getKey(), v instanceof Number ? new BigDecimal(v.toString()) : v);
                }
            }
        }
        // A syntax error or a strict-mode failure throws a RuntimeException to the caller.
        Object value = JEXL.createExpression(expression).evaluate(context);
        // The result is converted through its text, so a non-numeric result throws
        // NumberFormatException.
        return new BigDecimal(String.valueOf(value));
    }
}
