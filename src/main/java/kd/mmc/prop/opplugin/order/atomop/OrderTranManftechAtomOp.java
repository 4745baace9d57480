/*
 * At the end of a production order operation, releases the downstream process plans
 * (prop_manftech) of the order entries the user selected. Entries count only when they are ticked
 * in the "operateOption" selection and their order's transaction type has isreleasetechnis set.
 * Their plan IDs are found through BotpTrackerHelper.trackDown. A query then collects every
 * operation entry ID of those plans, together with the source order number and entry sequence. The
 * "donothing_release" operation runs on the plans, with the operation entry IDs passed as JSON,
 * and each failure is rewritten to name the order and entry it came from.
 */
package kd.mmc.prop.opplugin.order.atomop;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.mmc.prop.common.botp.BotpTrackerHelper;
import kd.mmc.prop.common.utils.PropBillUtil;

/**
 * 自动下达流程生产工单下游的工序计划
 */
public class OrderTranManftechAtomOp extends AbstractOperationServicePlugIn {

    /**
     * Loads the entry id and seq plus the isreleasetechnis flag, which endOperationTransaction
     * reads through the transaction-type reference.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // 加载选项字段
        e.getFieldKeys().add("id");
        e.getFieldKeys().add("treeentryentity.id");
        e.getFieldKeys().add("treeentryentity.seq");
        e.getFieldKeys().add("transactiontype.isreleasetechnis");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {

        DynamicObject[] dataEntities = e.getDataEntities();
        // 工单分录id
        Set<Long> entryIdSet = new HashSet<>(6);
        // 已勾选分录信息
        String operateOptionStr = getOption().getVariableValue("operateOption");
        for (DynamicObject dataEntity : dataEntities) {
            // 已勾选分录id
            List<String> selectEntryIDs = PropBillUtil.getBillSelectRowInfo(operateOptionStr, dataEntity.getString("billno"));
            // 业务类型设置了下达工序计划
            if (dataEntity.getBoolean("transactiontype.isreleasetechnis")) {
                // 遍历单据分录
                DynamicObjectCollection entrys = dataEntity.getDynamicObjectCollection("treeentryentity");
                for (DynamicObject entry : entrys) {
                    // 过滤没有勾选行的分录
                    if (selectEntryIDs.contains(entry.getString("id"))) {
                        // The match is done on strings, but the ID is stored as a Long, because
                        // trackDown takes a Long array. The set also removes repeated entries.
                        entryIdSet.add(entry.getLong("id"));
                    }
                }
            }
        }
        // 查找分录对应的下游工序计划
        if (!entryIdSet.isEmpty()) {
            // trackDown maps each source entry ID to the set of plan IDs linked to it. All sets
            // are merged because one plan can appear under several entries, and techIds keeps each
            // plan once.
            Map<Object, Set<Object>> entryId_tBillIdMap = BotpTrackerHelper
                    .trackDown("prop_mftorder", "treeentryentity", "prop_manftech", entryIdSet.toArray(new Long[0]));


            // 工序计划id
            Set<Object> techIds = new HashSet<>(6);
            for (Map.Entry<Object, Set<Object>> entryId_tBillIds : entryId_tBillIdMap.entrySet()) {
                Set<Object> tBillIds = entryId_tBillIds.getValue();
                techIds.addAll(tBillIds);
            }
            // 查询工序计划分录及对应工单的单据编号和分录序号
            String sels = "id,oprentryentity.id,oprentryentity.seq,mftentryseq.headbillno,mftentryseq.entryseq";
            // The query returns one row per operation entry of each plan. A plan with three
            // operation rows therefore adds three IDs to opEntryIdLs, so every operation row of a
            // traced plan is submitted, not a subset. opId_mftOrderNoSeq is keyed by plan ID, and
            // a later row for the same plan overwrites the earlier value.
            QFilter[] qf = {new QFilter("id", "in", techIds)};
            List<Long> opEntryIdLs = new ArrayList<>(6);
            Map<Object, String> opId_mftOrderNoSeq = new HashMap<>(6);
            // try-with-resources closes the DataSet even if reading a row throws.
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "prop_manftech", sels, qf, null)) {
                while (dataSet.hasNext()) {
                    Row next = dataSet.next();
                    Long opEntryId = next.getLong("oprentryentity.id");
                    opEntryIdLs.add(opEntryId);
                    Long opId = next.getLong("id");
                    String mftOrderBillNo = next.getString("mftentryseq.headbillno");
                    String mftOrderEntrySeq = next.getString("mftentryseq.entryseq");
                    opId_mftOrderNoSeq.put(opId, mftOrderBillNo + "@" + mftOrderEntrySeq);
                }
            }

            // 工序计划操作选项
            OperateOption operateOption = OperateOption.create();
            // 生产订单单据类型
            operateOption.setVariableValue("orderBillType", "prop_mftorder");
            // 生产入库单单据类型
            operateOption.setVariableValue("stockBillType", "prop_mftstock");
            // 勾选明细
            operateOption.setVariableValue("operateOption", JSON.toJSONString(opEntryIdLs));
            // 执行下达
            OperationResult operationResult = OperationServiceHelper.executeOperate("donothing_release", "prop_manftech", techIds.toArray(), operateOption);
            // Errors are matched back to their plan through pkValue. When no source entry is
            // found, the order number and sequence stay as empty strings in the message.
            if (!operationResult.isSuccess()) {
                List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
                for (IOperateInfo iOperateInfo : allErrorOrValidateInfo) {
                    String title = iOperateInfo.getTitle();
                    String message = iOperateInfo.getMessage();
                    Object pkValue = iOperateInfo.getPkValue();
                    String no_seq = opId_mftOrderNoSeq.get(pkValue);
                    String no = "";
                    String seq = "";
                    if (StringUtils.isNotEmpty(no_seq)) {
                        // The stored value joins bill number and entry sequence with "@". For
                        // example, "MO001@2" gives no "MO001" and seq "2", producing a message
                        // that names order [MO001] entry [2].
                        String[] noSeq = no_seq.split("@");
                        no = noSeq[0];
                        seq = noSeq[1];
                    }
                    OperateErrorInfo errorInfo = new OperateErrorInfo();
                    errorInfo.setTitle(title);
                    String msg = String.format(ResManager.loadKDString("自动下达工序计划失败:流程工单[%1$s]第[%2$s]分录对应的工序计划:%3$s", "OrderTranManftechAtomOp_0", "mmc-prop-opplugin", new Object[0]), no, seq, message);
                    errorInfo.setMessage(msg);
                    errorInfo.setLevel(ErrorLevel.Error);
                    errorInfo.setPkValue(pkValue);
                    // The rewritten message is added at Error level to this plugin's result, in
                    // place of the nested operation's raw text.
                    this.operationResult.addErrorInfo(errorInfo);
                }
            }
        }
    }
}
