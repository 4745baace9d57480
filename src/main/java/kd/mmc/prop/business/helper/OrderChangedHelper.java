/*
 * Finds which entries of the given production orders already have a process plan and pushes each
 * remaining entry to prop_manftech through the conversion rule, then saves the generated plans
 * with the save operation. The set of planned entries is computed once for all orders before the
 * per-order loop. A push failure, each save error or validation message, and any runtime exception
 * become one OperateErrorInfo tagged with that order, and the loop moves on to the next order, so
 * one failing order does not stop the others.
 */
package kd.mmc.prop.business.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 工单变更：为工单分录生成工序计划
 */
public class OrderChangedHelper {
    /**
     * Entity key of the production order; the push source.
     */
    private static final String ORDER = "prop_mftorder";
    /**
     * Entry collection key of the order, used both to read entries and as the entry key of the
     * selected rows.
     */
    private static final String ENTRY = "treeentryentity";
    /**
     * Entity key of the process plan; the push target and save entity.
     */
    private static final String MANFTECH = "prop_manftech";

    /**
     * 工单中尚无工序计划的分录按转换规则下推工序计划(每分录一张)，并按工序计划的保存操作保存
     *
     * @return 每个失败一条错误
     */
    public static List<OperateErrorInfo> updateManftechBill(DynamicObject[] orders) {
        List<OperateErrorInfo> errors = new ArrayList<>();
        // Entries whose id already appears as a plan's mftentryseq are skipped, so calling again
        // after a success pushes nothing for them.
        Set<Long> planned = getPlannedEntryIds(orders);
        for (DynamicObject order : orders) {
            List<ListSelectedRow> rows = new ArrayList<>();
            for (DynamicObject entry : order.getDynamicObjectCollection(ENTRY)) {
                if (!planned.contains(entry.getLong("id"))) {
                    // Each row carries the order pk plus the entry key and entry pk, so the
                    // conversion works per entry and not on the whole order.
                    ListSelectedRow row = new ListSelectedRow(order.getPkValue());
                    row.setEntryEntityKey(ENTRY);
                    row.setEntryPrimaryKeyValue(entry.getPkValue());
                    rows.add(row);
                }
            }
            // An order whose entries are all planned, or that has no entries, is skipped without
            // an error.
            if (rows.isEmpty()) {
                continue;
            }
            PushArgs pushArgs = new PushArgs();
            pushArgs.setSourceEntityNumber(ORDER);
            pushArgs.setTargetEntityNumber(MANFTECH);
            pushArgs.setSelectedRows(rows);
            try {
                ConvertOperationResult pushResult = ConvertServiceHelper.push(pushArgs);
                // A failed push records one error and skips the save for this order.
                if (!pushResult.isSuccess()) {
                    errors.add(error(order, pushResult.getMessage()));
                    continue;
                }
                // Loads the generated plans as full objects, with references resolved against the
                // process plan metadata, so they can be saved.
                List<DynamicObject> plans = pushResult.loadTargetDataObjects(BusinessDataReader::loadRefence,
                        EntityMetadataCache.getDataEntityType(MANFTECH));
                OperationResult saveResult = OperationServiceHelper.executeOperate("save", MANFTECH,
                        plans.toArray(new DynamicObject[0]), OperateOption.create());
                // A successful save adds nothing; otherwise every error or validation message
                // becomes its own error for this order.
                for (IOperateInfo info : saveResult.getAllErrorOrValidateInfo()) {
                    errors.add(error(order, info.getMessage()));
                }
            } catch (RuntimeException e) {
                // Some exceptions have a null message, so toString is used instead of writing
                // "null" into the text.
                errors.add(error(order, e.getMessage() == null ? e.toString() : e.getMessage()));
            }
        }
        return errors;
    }

    /** 已有工序计划的工单分录id */
    private static Set<Long> getPlannedEntryIds(DynamicObject[] orders) {
        // Entry primary keys of every order, used as the IN list of the plan query.
        List<Object> entryIds = new ArrayList<>();
        for (DynamicObject order : orders) {
            for (DynamicObject entry : order.getDynamicObjectCollection(ENTRY)) {
                entryIds.add(entry.getPkValue());
            }
        }
        Set<Long> planned = new HashSet<>(16);
        // Reads only mftentryseq from the plans; the DataSet is closed by try-with-resources.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(OrderChangedHelper.class.getName(), MANFTECH,
                "mftentryseq", new QFilter("mftentryseq", QCP.in, entryIds).toArray(), null)) {
            for (Row row : dataSet) {
                planned.add(row.getLong("mftentryseq"));
            }
        }
        return planned;
    }

    /**
     * Builds an Error-level entry under operation key createmanftech, keyed by the order pk, whose
     * text puts the bill number and the failure message into the localized template.
     */
    private static OperateErrorInfo error(DynamicObject order, String message) {
        return new OperateErrorInfo("createmanftech", String.format(ResManager.loadKDString("生产工单[%1$s]生成工序计划失败：%2$s",
                "OrderChangedHelper_0", "mmc-prop-business", new Object[0]), order.getString("billno"), message),
                order.getPkValue(), ErrorLevel.Error);
    }
}
