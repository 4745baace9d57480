/*
 * Rebuilds each summary row's declaration lines when process reports are pushed from a plan
 * entity. It first gathers the operation entry ids of every summary row, loads the matching plans
 * in one query and indexes their operation entries by id. It then replaces each row's lines with
 * copies of that operation entry's lines and fills repactualqty from the formula. Rows whose
 * operation entry is not found keep their existing lines.
 */
package kd.mmc.prop.business.helper;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.prop.common.utils.PropGetOpentryUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 下推工序汇报单时写入报工申报明细
 */
public class WriteRepSubentryBOTPHelper {
    /**
     * Fields copied as they are from each plan line to the new report line.
     */
    private static final String[] FIELDS = {"repactivity", "repbaseqty", "actstandardformula", "represources",
            "repactualbegintime", "repactualfinishtime"};

    /**
     * 按来源工序计划的工序分录的申报明细(不含汇报回写的行)重建每个汇报分录的申报明细，并按公式计算标准衡量值
     */
    public static void writeRepSubentry(ExtendedDataEntity[] reports, String srcEntity) {
        // Rows with neither an oprentry reference nor an oprentryid contribute 0 here.
        Set<Long> oprEntryIds = new HashSet<>(16);
        for (ExtendedDataEntity report : reports) {
            for (DynamicObject sumentry : report.getDataEntity().getDynamicObjectCollection("sumentry")) {
                oprEntryIds.add(PropGetOpentryUtils.getOprentryId(sumentry));
            }
        }
        Map<Long, DynamicObject> oprEntries = new HashMap<>(16);
        // Loads whole plans, so the map also holds operation entries that no row asked for;
        // lookups use only the rows' own ids.
        for (DynamicObject plan : BusinessDataServiceHelper.load(srcEntity, "oprentryentity,repsubentryentity",
                new QFilter[]{new QFilter("oprentryentity.id", QCP.in, oprEntryIds)})) {
            for (DynamicObject oprEntry : plan.getDynamicObjectCollection("oprentryentity")) {
                oprEntries.put(oprEntry.getLong("id"), oprEntry);
            }
        }
        for (ExtendedDataEntity report : reports) {
            for (DynamicObject sumentry : report.getDataEntity().getDynamicObjectCollection("sumentry")) {
                DynamicObject oprEntry = oprEntries.get(PropGetOpentryUtils.getOprentryId(sumentry));
                if (oprEntry == null) {
                    continue;
                }
                DynamicObjectCollection reps = sumentry.getDynamicObjectCollection("repsubentryentity");
                // Cleared before copying, so running this again does not duplicate lines.
                reps.clear();
                for (DynamicObject act : oprEntry.getDynamicObjectCollection("repsubentryentity")) {
                    // 汇报审核回写的申报明细带来源分录id，不再下推
                    if (StringUtils.isNotBlank(act.getString("srcentryid"))) {
                        continue;
                    }
                    DynamicObject rep = reps.addNew();
                    // After addNew the size is the new line's position, so seq runs 1, 2, 3… over
                    // the copied lines even when some plan lines are skipped.
                    rep.set("seq", reps.size());
                    for (String field : FIELDS) {
                        rep.set(field, act.get(field));
                    }
                    BigDecimal qty;
                    try {
                        // Runs after the fields are copied, because the formula reads the new
                        // line's own values, including its activity.
                        qty = runFormula(rep);
                    } catch (RuntimeException e) {
                        // 公式有误时标准衡量值为0
                        qty = BigDecimal.ZERO;
                    }
                    rep.set("repactualqty", qty);
                }
            }
        }
    }

    /**
     * 申报明细的标准衡量值：按申报行与其活动的公式计算(同工单汇报的规则)
     */
    public static BigDecimal runFormula(DynamicObject repSubentry) {
        // Reloads the activity from cache so that its standard formula and fields are available,
        // falling back to the referenced object.
        DynamicObject activity = repSubentry.getDynamicObject("repactivity");
        if (activity != null) {
            DynamicObject stored = BusinessDataServiceHelper.loadSingleFromCache(activity.getPkValue(), "mpdm_processactivity");
            activity = stored == null ? activity : stored;
        }
        return PropMftOrderReportHelper.runFormula(repSubentry, activity);
    }
}
