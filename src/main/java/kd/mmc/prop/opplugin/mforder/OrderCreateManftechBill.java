/*
 * Runs after the production order operation's transaction and creates process task bills for the
 * orders whose transaction type asks for it. onPreparePropertys registers the header and
 * tree-entry fields, so they are loaded into the data entities that the later step reads and
 * passes on. afterExecuteOperationTransaction first fetches the ids of transaction product types
 * flagged isgentechnis, once per call. It keeps each order whose transaction type has isprocedure
 * set and whose id is in that set, and hands all kept orders in one batch to
 * OrderChangedHelper.updateManftechBill. Any error infos it returns are added to this operation's
 * result.
 */
package kd.mmc.prop.opplugin.mforder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.prop.business.helper.OrderChangedHelper;

/**
 * 生产订单--创建工艺任务单
 */
public class OrderCreateManftechBill extends AbstractOperationServicePlugIn {

    /**
     * Registers the fields the operation loads for each order, so any field read below or needed
     * by the helper has to appear in this list.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // 注册用到的字段
        e.getFieldKeys().add("id");

        // Keys with the treeentryentity prefix are loaded on each child row of the order rather
        // than on the header.
        e.getFieldKeys().add("treeentryentity.id");
        e.getFieldKeys().add("treeentryentity.supplier");

        // The isprocedure flag and the transaction type id are both read in
        // afterExecuteOperationTransaction to decide whether an order qualifies.
        e.getFieldKeys().add("transactiontype.isprocedure");
        e.getFieldKeys().add("transactiontype");
        e.getFieldKeys().add("transactiontype.isgentechnis");

        e.getFieldKeys().add("bomid");// 生产BOM
        e.getFieldKeys().add("planbegintime");// 计划开工时间
        e.getFieldKeys().add("planendtime");// 计划完工时间
        e.getFieldKeys().add("org");//组织
        e.getFieldKeys().add("expendbomtime");//展bom时间
        e.getFieldKeys().add("qty");//生产数量
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("bomid");//生产BOM
        e.getFieldKeys().add("material");//产品
        e.getFieldKeys().add("batchno");//批号
        e.getFieldKeys().add("auxproperty");//辅助属性
        e.getFieldKeys().add("inwardept");//完工部门
        e.getFieldKeys().add("warehouse");//完工仓库
        e.getFieldKeys().add("location");// 完工仓位
        e.getFieldKeys().add("iscontrolqty");//控制投产批量
        e.getFieldKeys().add("producttype");//物料属性
        e.getFieldKeys().add("biztype");//业务类型
        e.getFieldKeys().add("billdate");//单据日期
        e.getFieldKeys().add("treeentryentity.auxproperty");//子件辅助属性
        e.getFieldKeys().add("planbegintime");//计划开工时间

        e.getFieldKeys().add("treeentryentity.replaceno");// 替代组
        e.getFieldKeys().add("treeentryentity.processroute");// 子件工序
        e.getFieldKeys().add("treeentryentity.seq");//子件序号
        e.getFieldKeys().add("treeentryentity.material");//子件物料
        e.getFieldKeys().add("treeentryentity.unit");//子件单位
        e.getFieldKeys().add("treeentryentity.producedept");//子件部门
        e.getFieldKeys().add("treeentryentity.bomid");//子件bom
        e.getFieldKeys().add("treeentryentity.qty");//子件数量
        e.getFieldKeys().add("treeentryentity.baseunit");//子件基本单位
        e.getFieldKeys().add("treeentryentity.baseqty");//子件基本数量
        e.getFieldKeys().add("treeentryentity.auxptyunit");//子件辅助属性单位
        e.getFieldKeys().add("treeentryentity.auxptyqty");//子件辅助属性数量
        e.getFieldKeys().add("treeentryentity.materielmasterid");//子件物料ID
        e.getFieldKeys().add("headbillno");//上级订单编号
        e.getFieldKeys().add("creator");
        e.getFieldKeys().add("createtime");
        e.getFieldKeys().add("treeentryentity.planstatus");
        e.getFieldKeys().add("treeentryentity.pickstatus");
        e.getFieldKeys().add("treeentryentity.rcvinhighlimit");
        e.getFieldKeys().add("treeentryentity.rcvinlowlimit");
        e.getFieldKeys().add("treeentryentity.inwarmax");
        e.getFieldKeys().add("treeentryentity.inwarmin");
        e.getFieldKeys().add("treeentryentity.estscrapqty");
        e.getFieldKeys().add("treeentryentity.manuversion");
        e.getFieldKeys().add("treeentryentity.outputoperation");
        e.getFieldKeys().add("treeentryentity.workcenter");
        e.getFieldKeys().add("treeentryentity.configuredcode");
        e.getFieldKeys().add("treeentryentity.tracknumber");
        e.getFieldKeys().add("treeentryentity.batchno");
        e.getFieldKeys().add("treeentryentity.lot");



    }

    /**
     * 操作事务提交后执行
     * @param e the args of the operation
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // The list is sized to the whole batch because, at most, every order of the operation can
        // qualify.
        DynamicObject[] dataEntities = e.getDataEntities();
        List<DynamicObject> dynamicObjects = new ArrayList<>(dataEntities.length);
        // The flagged type ids are queried once before the loop instead of once per order.
        Set<Long> isGenTechnisIds = this.getIsGenTechnisIds();
        // 筛选出需生成工艺任务的单据
        for (DynamicObject dynamicObject : dataEntities) {
            // All three conditions must hold: a transaction type is set, its isprocedure is true,
            // and its id is among the flagged ids. An order with no transaction type is skipped
            // without error. For example, type id 5 with isprocedure true is kept only if the
            // query returned 5.
            if (dynamicObject.getDynamicObject("transactiontype") != null && dynamicObject.getDynamicObject("transactiontype").getBoolean("isprocedure")
                    && isGenTechnisIds.contains(dynamicObject.getDynamicObject("transactiontype").getLong("id"))) {
                // 业务类型来源有工序时，自动进行工序生产
                dynamicObjects.add(dynamicObject);
            }
        }
        // 自动创建工艺任务单
        if (!dynamicObjects.isEmpty()) {
            // All qualifying orders go to the helper in a single call, and the helper is reached
            // only when at least one order qualified.
            List<OperateErrorInfo> errorInfos = OrderChangedHelper.updateManftechBill(dynamicObjects.toArray(new DynamicObject[0]));
            // 错误信息记录显示
            if (!errorInfos.isEmpty()) {
                // Errors are reported on the operation result rather than thrown, so the order
                // changes already committed by the transaction stay as they are.
                errorInfos.forEach(this.operationResult::addErrorInfo);
            }

        }

    }

    // 获取自动工序任务的业务类型id
    private Set<Long> getIsGenTechnisIds() {
        // With no type flagged, the set stays empty and no order qualifies above.
        Set<Long> isGenTechnisIds = new HashSet<>(16);
        // This key only labels the query passed to queryDataSet.
        String algoKey = "kd.mmc.prop.opplugin.mforder.OrderCreateManftechBill.getIsGenTechnisIds";
        // 获取启用的的业务类型配置单
        try (
                DataSet dataset = QueryServiceHelper
                        .queryDataSet(algoKey,
                                "mpdm_transactproduct",
                                "id",
                                new QFilter("isgentechnis", QCP.equals, '1').toArray(),
                                null)
        ) {
            // Each row carries only the selected id column. The try block closes the data set when
            // the loop ends or throws.
            for (Row row : dataset) {
                isGenTechnisIds.add(row.getLong("id"));
            }
        }
        return isGenTechnisIds;
    }
}
