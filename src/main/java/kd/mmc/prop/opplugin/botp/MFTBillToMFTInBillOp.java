/*
 * Fills in the process report bills that a source-to-target conversion has just built, and
 * restricts which source rows may be drawn to the target's org. afterConvert makes a first pass
 * over the bills to set the book date and gather org ids and operation entry ids. It then runs one
 * batch query for technique data and makes a second pass to set quality orgs and base-unit
 * quantities. writeOtherProduct then loads the referenced orders once through getOrderById and
 * adds main and by-product sub-entries to each report row. Last, it writes the link sub-entries
 * against "prop_manftech".
 */
package kd.mmc.prop.opplugin.botp;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.business.helper.DateChangeProHelper;
import kd.bd.mpdm.business.manuftech.OprUnitHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildDrawFilterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterCreateLinkEventArgs;
import kd.bos.entity.botp.plugin.args.AfterCreateTargetEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildGroupModeEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeCreateLinkEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeCreateTargetEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeGetSourceDataEventArgs;
import kd.bos.entity.botp.plugin.args.InitVariableEventArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.UnitConvertHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.mmc.prop.business.helper.OrgHelper;
import kd.mmc.prop.business.helper.WriteRepSubentryBOTPHelper;
import kd.mmc.prop.common.mftorder.utils.QueryOrderUtil;
import kd.mmc.prop.common.utils.PropGetOpentryUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 下推生成工序汇报单的转换插件
 */
public class MFTBillToMFTInBillOp extends AbstractConvertPlugIn {
    /**
     * This override and the others through afterCreateLink have empty bodies, so they add no
     * behaviour at those conversion stages.
     */
    @Override
    public void initVariable(InitVariableEventArgs e) {
    }

    @Override
    public void beforeBuildRowCondition(BeforeBuildRowConditionEventArgs e) {

    }

    @Override
    public void beforeBuildGroupMode(BeforeBuildGroupModeEventArgs e) {
    }

    @Override
    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
    }

    @Override
    public void beforeGetSourceData(BeforeGetSourceDataEventArgs e) {
    }

    @Override
    public void beforeCreateTarget(BeforeCreateTargetEventArgs e) {
    }

    @Override
    public void afterCreateTarget(AfterCreateTargetEventArgs e) {
    }

    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
    }

    @Override
    public void beforeCreateLink(BeforeCreateLinkEventArgs e) {
    }

    @Override
    public void afterCreateLink(AfterCreateLinkEventArgs e) {
    }

    @Override
    public void afterBuildDrawFilter(AfterBuildDrawFilterEventArgs e) {
        // The draw filter is limited to source rows whose org equals the target's org pk; when the
        // target has no org, no plugin filter is set.
        DynamicObject targetDataEntity = e.getTargetDataEntity();
        DynamicObject org = targetDataEntity.getDynamicObject("org");
        if (org != null) {
            QFilter qFilter = new QFilter("org", QCP.equals, org.getPkValue());
            e.setPlugFilter(qFilter);
        }
    }

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        //这个对象是目标的
        ExtendedDataEntitySet set = e.getTargetExtDataEntitySet();
        // Holds the org id of each converted bill; the whole set is later passed with each row's
        // own org when resolving the quality org.
        Set<Long> orgIds = new HashSet<>(16);
        // Operation entry ids of every report row across all bills are gathered so the technique
        // data is fetched in one query rather than per row.
        Set<Long> oprEntryIds = new HashSet<>(16);
        //获取目标类型工序转移汇报单数据
        ExtendedDataEntity[] dataEntitys = set.FindByEntityKey("prop_processreportbill");
         // First pass. The org is read without a null check, so each converted bill must already
         // carry an org here.
         for (ExtendedDataEntity extendedDataEntity : dataEntitys) {
            Date reportDate = extendedDataEntity.getDataEntity().getDate("reportdate");
            DynamicObject org = extendedDataEntity.getDataEntity().getDynamicObject("org");
            orgIds.add(org.getLong("id"));
            // The book date comes from the report date and the bill's org, and is stored through
            // the extended entity rather than the data entity.
            Date bookDate = DateChangeProHelper.getBookDate(reportDate, org.getLong("id"));
            extendedDataEntity.setValue("bookdate",bookDate);
            DynamicObjectCollection dynamicObjectCollection = extendedDataEntity.getDataEntity().getDynamicObjectCollection("sumentry");
            for (DynamicObject object : dynamicObjectCollection) {
                oprEntryIds.add(PropGetOpentryUtils.getOprentryId(object));
            }
        }
        // Maps each operation entry id to its technique data, which the second pass uses for
        // base-unit conversion.
        Map<Long, Map<String, Object>> manFtechMap = QueryOrderUtil.getManftechByEntryId(oprEntryIds);
        // Second pass, which can only run after the first pass has filled orgIds and manFtechMap.
        for (ExtendedDataEntity extendedDataEntity : dataEntitys) {
            DynamicObject org = extendedDataEntity.getDataEntity().getDynamicObject("org");

            DynamicObjectCollection dynamicObjectCollection = extendedDataEntity.getDataEntity().getDynamicObjectCollection("sumentry");
            for (DynamicObject object : dynamicObjectCollection) {
                // 首检报工或检验类型不为1011时,按生产组织取质检组织
                if(object.getBoolean("firstinspection") || !"1011".equals(object.getString("inspectiontype"))){
                    // Example: a row with firstinspection false and inspection type "1011" keeps
                    // whatever quality org the mapping gave it, and any other combination
                    // overwrites it.
                    object.set("qualityorg",OrgHelper.getQcOrgByProduceOrg(orgIds,org));
                }

                // Looked up by the same operation entry id that the first pass collected for this
                // row.
                Map<String, Object> map = manFtechMap.get(PropGetOpentryUtils.getOprentryId(object));
                // Each of the eight quantities is turned into its base-unit counterpart using the
                // same technique record for the row.
                object.set("completbaseqty", OprUnitHelper.getBaseQty(map, object.getBigDecimal("completqty")));
                object.set("qualifybaseqty", OprUnitHelper.getBaseQty(map, object.getBigDecimal("qualifyqty")));
                object.set("receivebaseqty", OprUnitHelper.getBaseQty(map, object.getBigDecimal("receiveqty")));
                object.set("workwastebaseqty", OprUnitHelper.getBaseQty(map, object.getBigDecimal("workwasteqty")));
                object.set("scrapbaseqty", OprUnitHelper.getBaseQty(map, object.getBigDecimal("scrapqty")));
                object.set("junkbaseqty", OprUnitHelper.getBaseQty(map, object.getBigDecimal("junkqty")));
                object.set("repairbaseqty", OprUnitHelper.getBaseQty(map, object.getBigDecimal("repairqty")));
                object.set("checkreworkbaseqty", OprUnitHelper.getBaseQty(map, object.getBigDecimal("checkreworkqty")));
            }
        }
        // By-product sub-entries are written before the link rows are created.
        writeOtherProduct(dataEntitys);
        //创建BOTP关联关系
        WriteRepSubentryBOTPHelper.writeRepSubentry(dataEntitys, "prop_manftech");
    }

    /**
     * 写入主副产品分录
     */
    private void writeOtherProduct(ExtendedDataEntity[] dataEntitys) {

        // Holds the order id of every report row; rows of the same order collapse into one id.
        Set<Long> orderIds = new HashSet<>(16); // 目的工单id

        //1.获取目的工单id
        for (int i = 0; i < dataEntitys.length; i++) {

            DynamicObject obj = dataEntitys[i].getDataEntity(); // 当前主表实体
            // 报工明细
            DynamicObjectCollection sumEntrys = obj.getDynamicObjectCollection("sumentry");
            for (DynamicObject entry : sumEntrys) {
                orderIds.add(entry.getLong("manufactureid"));
            }
        }
        //2.加载目的工单数据
        Map<Long, DynamicObject> orderById = this.getOrderById(orderIds);  // 目的工单对象集合

        for (int i = 0; i < dataEntitys.length; i++) {

            ExtendedDataEntity dataEntity = dataEntitys[i];
            DynamicObject obj = dataEntity.getDataEntity(); // 当前主表实体
            // 报工明细
            DynamicObjectCollection sumEntrys = obj.getDynamicObjectCollection("sumentry");

            for (DynamicObject entry : sumEntrys) {
                // Fresh per report row, holding only the order tree entries that belong to this
                // row.
                List<DynamicObject> otherproductentrys = new ArrayList<>();  // 副产品子项
                DynamicObject mftorderentry = entry.getDynamicObject("manufactureentryid"); // 来源工单分录
                // A row without a source order entry stops the whole conversion with a business
                // exception.
                if (mftorderentry == null) {
                    ErrorCode ec = new ErrorCode("manufactureentryid", ResManager.loadKDString("工单分录行为空", "MFTBillToMFTInBillOp_0", "mmc-sfc-opplugin", new Object[0]));
                    throw new KDBizException(ec, new Object[0]);
                }
                // 获取目的工单对象
                DynamicObject order = orderById.get(entry.getLong("manufactureid"));

                // An order tree entry is kept only when its product type is "A" or "B", its output
                // operation equals the row's operation, and its pid equals the pk of the row's
                // source order entry.
                for (DynamicObject mftOrderEntry : order.getDynamicObjectCollection("treeentryentity")) { // 工单子分录

                    DynamicObject opra = entry.getDynamicObject("opra"); // 工序
                    // 只取产出类型为A或B且产出工序与当前工序一致的分录
                    if (!"A".equals(mftOrderEntry.get("producttype")) && !"B".equals(mftOrderEntry.get("producttype"))) {
                        continue;
                    }
                    // When the row has no operation, every tree entry is skipped and the row gets
                    // no sub-entries.
                    if (opra == null || !opra.equals(mftOrderEntry.getDynamicObject("outputoperation"))) {
                        continue;
                    }

                    Object pid = mftOrderEntry.get("pid"); // 父级id
                    // 父级id与当前来源工单分录id相等时,记录
                    if (pid == null) {
                        continue;
                    }
                    if (!pid.equals(entry.getDynamicObject("manufactureentryid").getPkValue())) {
                        continue;
                    }

                    otherproductentrys.add(mftOrderEntry);
                }

                // 为单据体赋值
                for (int k = 0; k < otherproductentrys.size(); k++) {

                    // 工单中的主副产品
                    DynamicObject orderObj = otherproductentrys.get(k);

                    // 判断该条记录是否已经添加
                    DynamicObjectCollection otherproductEntry = entry.getDynamicObjectCollection("otherproductentity");
                    // Skips order entries already present, matched by comparing the order entry pk
                    // as a string with srcorderentryid2, so repeated runs add no duplicates.
                    boolean ishaveorderObj = false;
                    for (int j = 0; j < otherproductEntry.size(); j++) {
                        if (orderObj.getPkValue().toString().equals(otherproductEntry.get(j).getString("srcorderentryid2"))) {
                            ishaveorderObj = true;
                            break;
                        }
                    }
                    if (!ishaveorderObj) {
                        // 创建对象
                        DynamicObject dynamicObject = otherproductEntry.addNew();

                        // seq is the position in the matched list, not in the sub-entry
                        // collection. Example: with three matches where the first already exists,
                        // the two new rows get seq 2 and 3.
                        dynamicObject.set("seq", k + 1);                        // 序号
                        dynamicObject.set("outputtype2", orderObj.get("producttype")); // 产出类型
                        dynamicObject.set("material2", orderObj.get("material")); // 物料
                        // Completed and qualified quantities both take the order entry's qty
                        // unchanged.
                        dynamicObject.set("completqty2", orderObj.get("qty"));     //完工数量
                        dynamicObject.set("qualifyqty2", orderObj.get("qty")); //合格数量

                        dynamicObject.set("batchno2", orderObj.get("batchno")); //批号   目的工单
                        dynamicObject.set("srcorderid2", order.getPkValue().toString());  //目的工单id
                        // Stored as a string because the duplicate check above compares against
                        // this string form.
                        dynamicObject.set("srcorderentryid2", orderObj.getPkValue().toString());
                        dynamicObject.set("inwarehouseorg2", orderObj.get("inwardept")); // 入库部门
                        dynamicObject.set("ownertype2", "bos_org"); // 货主类型

                        dynamicObject.set("warehouse2", orderObj.get("warehouse")); // 仓库
                        dynamicObject.set("position2", orderObj.get("location")); // 仓位

                        dynamicObject.set("produceunit2", orderObj.getDynamicObject("unit")); // 生产单位

                        // 换算数量
                        long unitId = orderObj.getDynamicObject("unit").getLong("id"); // 主副产品单位id
                        // Both the unit and the material master of the order entry must be
                        // present, or this dereference fails.
                        long material = orderObj.getDynamicObject("materielmasterid").getLong("id"); // 主副产品物料id
                        // Each of the row's quantities is recalculated with the order entry's
                        // unit, the row's operation unit and the material; a new StringBuilder is
                        // passed on each call and never read afterwards.
                        dynamicObject.set("receiveqty2", UnitConvertHelper.calculateNewQty(entry.getBigDecimal("receiveqty"), unitId, entry.getDynamicObject("oprunit").getLong("id"), material, new StringBuilder())); //接收数量
                        dynamicObject.set("workwasteqty2", UnitConvertHelper.calculateNewQty(entry.getBigDecimal("workwasteqty"), unitId, entry.getDynamicObject("oprunit").getLong("id"), material, new StringBuilder()));//生产废品数量
                        dynamicObject.set("scrapqty2", UnitConvertHelper.calculateNewQty(entry.getBigDecimal("scrapqty"), unitId, entry.getDynamicObject("oprunit").getLong("id"), material, new StringBuilder()));//报废数量
                        dynamicObject.set("junkqty2", UnitConvertHelper.calculateNewQty(entry.getBigDecimal("junkqty"), unitId, entry.getDynamicObject("oprunit").getLong("id"), material, new StringBuilder())); //废品数量
                        dynamicObject.set("repairqty2", UnitConvertHelper.calculateNewQty(entry.getBigDecimal("repairqty"), unitId, entry.getDynamicObject("oprunit").getLong("id"), material, new StringBuilder())); //返修数量
                        dynamicObject.set("reworkqty2", UnitConvertHelper.calculateNewQty(entry.getBigDecimal("checkreworkqty"), unitId, entry.getDynamicObject("oprunit").getLong("id"), material, new StringBuilder())); //检验返工数量

                        // 默认核算组织
                        DynamicObject object = orderObj.getDynamicObject("inwardept");
                        // When the inward department is itself an accounting org, it becomes the
                        // consigner. Otherwise the first org returned by getFromOrgs is loaded
                        // from cache, and an empty result leaves the consigner unset.
                        if (object.getBoolean("fisaccounting")) {
                            dynamicObject.set("inwarconsigner2", object);
                        } else {
                            List<Long> list = OrgUnitServiceHelper.getFromOrgs("05", (Long) object.getPkValue(), "10");
                            if (CollectionUtils.isNotEmpty(list)) {
                                dynamicObject.set("inwarconsigner2", BusinessDataServiceHelper.loadSingleFromCache(list.get(0), "bos_org"));
                            }
                        }
                    }

                }
            }
        }
    }

    /**
     * 根据id加载
     */
    private Map<Long, DynamicObject> getOrderById(Set<Long> orderIds) {
        // Ids that match no order are simply absent from the map.
        Map<Long, DynamicObject> result = new HashMap<>(128); // 值
        QFilter filter = new QFilter("id", QCP.in, orderIds);
        // Lists exactly the tree-entry fields that writeOtherProduct reads, so any new field read
        // there must be added here too.
        String selectFields = "id,treeentryentity.id,treeentryentity.pid," +
                "treeentryentity.outputoperation,treeentryentity.producttype," +
                "treeentryentity.material,treeentryentity.materielmasterid,treeentryentity.unit,treeentryentity.qty," +
                "treeentryentity.inwardept,treeentryentity.warehouse,treeentryentity.location,treeentryentity.batchno"; // treeEntryEntity 基础分录

        DynamicObject[] orders = BusinessDataServiceHelper.load("prop_mftorder", selectFields, new QFilter[]{filter});
        for (int i = 0; i < orders.length; i++) {
            result.put(orders[i].getLong("id"), orders[i]);
        }
        return result;
    }
}
