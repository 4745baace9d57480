package kd.mmc.prop.mservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bd.mpdm.common.enums.OperateEnum;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 生产工单服务：汇报单操作前校验工单分录的业务状态
 */
public class PropMftOrderServiceImpl {

    /**
     * 汇总分录对应的工单分录业务状态不为正常(A)时，每行返回一条提示
     */
    public List<String> mftOrderBizstatus(DynamicObject bill, String billType, String operateKey) {
        List<String> msgs = new ArrayList<>(10);
        List<Long> entryIds = new ArrayList<>(10);
        for (DynamicObject sumentry : bill.getDynamicObjectCollection("sumentry")) {
            entryIds.add(sumentry.getLong("mftentryid"));
        }
        if (entryIds.isEmpty()) {
            return msgs;
        }
        Map<Long, Row> orderRows = new HashMap<>(16);
        try (DataSet ds = QueryServiceHelper.queryDataSet("PropMftOrderServiceImpl", "prop_mftorder",
                "billno,treeentryentity.id entryid,treeentryentity.seq seq,treeentryentity.bizstatus bizstatus",
                new QFilter[]{new QFilter("treeentryentity.id", "in", entryIds)}, null)) {
            for (Row row : ds) {
                orderRows.put(row.getLong("entryid"), row);
            }
        }
        for (DynamicObject sumentry : bill.getDynamicObjectCollection("sumentry")) {
            Row order = orderRows.get(sumentry.getLong("mftentryid"));
            if (order != null && !"A".equals(order.getString("bizstatus"))) {
                msgs.add(String.format(ResManager.loadKDString("汇总分录第%1$s行对应的生产工单%2$s第%3$s行业务状态不是正常，不允许%4$s。",
                        "PropMftOrderServiceImpl_0", "mmc-prop-mservice", new Object[0]), sumentry.getInt("seq"),
                        order.getString("billno"), order.get("seq"), OperateEnum.getValue(operateKey)));
            }
        }
        return msgs;
    }
}
