/*
 * After an operation on production orders, starts the "createmanftech" operation for the orders
 * whose transaction type has both isprocedure and isgentechnis set. Any failure of that nested
 * operation is copied into this operation's own result. The whole step is skipped when the
 * operation option carries appId "prop". onPreparePropertys loads the entry keys and the two
 * transaction-type flags used by the filter.
 */
package kd.mmc.prop.opplugin.order.atomop;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 工单操作后为符合条件的工单生成工序计划
 */
public class OrderCreateManftechAtomOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // 加载选项字段
        e.getFieldKeys().add("id");
        // Loads the entry id and seq together with the two transaction-type flags, which the
        // stream filter reads as "transactiontype.isprocedure" and "transactiontype.isgentechnis".
        e.getFieldKeys().add("treeentryentity.id");
        e.getFieldKeys().add("treeentryentity.seq");
        e.getFieldKeys().add("transactiontype.isprocedure");
        e.getFieldKeys().add("transactiontype.isgentechnis");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // 判断操作选项,如果appId为prop,则不做处理
        boolean isAppId = getOption().containsVariable("appId");
        if (isAppId) {
            String appId = getOption().getVariableValue("appId");
            if (appId != null && "prop".equals(appId)) {
                return;
            }
        }

        // 获取工单数据
        DynamicObject[] dataEntities = e.getDataEntities();
        // 过滤符合要求的业务单据类型
        DynamicObject[] dynamicObjects = Arrays.stream(dataEntities)
                .filter(order -> order.getBoolean("transactiontype.isprocedure") && order.getBoolean("transactiontype.isgentechnis")).toArray(DynamicObject[]::new);

        // 校验是否存在需生成工序计划的工单
        if (dynamicObjects.length > 0) {
            // 添加工单工序计划
            OperationResult operationResult = OperationServiceHelper.executeOperate("createmanftech", "prop_mftorder", dynamicObjects, operateOption);
            // The nested call receives this plugin's own operateOption, so the outer operation's
            // variables travel with it. Each error or validation message it returns is reissued as
            // an Error-level entry with the same title, message and primary key, so the caller
            // sees which order failed and why.
            if (!operationResult.isSuccess()) {
                List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
                for (IOperateInfo iOperateInfo : allErrorOrValidateInfo) {
                    String title = iOperateInfo.getTitle();
                    String message = iOperateInfo.getMessage();
                    Object pkValue = iOperateInfo.getPkValue();
                    OperateErrorInfo errorInfo = new OperateErrorInfo();
                    errorInfo.setTitle(title);
                    errorInfo.setMessage(message);
                    errorInfo.setLevel(ErrorLevel.Error);
                    errorInfo.setPkValue(pkValue);
                    this.operationResult.addErrorInfo(errorInfo);
                }
            }
        }
    }
}
