/*
 * Adjusts the conversion from production orders into order reports. beforeBuildRowCondition limits
 * which source tree entries may convert, based on their report-quantity control. afterConvert
 * turns each generated report's date into a booking date and collects the order entry ids of its
 * sumentry rows, then runs one query of prop_mftorder entries from which routes and programmes are
 * loaded. For each sumentry of material type C whose order entry names a loaded programme,
 * autoCreateActEntrysByProgramme rebuilds its subentryentity rows from the programme activities
 * the report's organization may use, with times from the entry's plan and quantities from the
 * activity formula.
 */
package kd.mmc.prop.opplugin.botp;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.business.helper.DateChangeProHelper;
import kd.bd.mpdm.common.utils.DateUtils;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.mmc.prop.business.helper.PropMftOrderReportHelper;

public class PropOrderToOrderReportPlugin extends AbstractConvertPlugIn {
    private static Log logger = LogFactory.getLog(PropOrderToOrderReportPlugin.class);

    @Override
    public void beforeBuildRowCondition(BeforeBuildRowConditionEventArgs e) {
        super.beforeBuildRowCondition(e);
        // This is only the displayed description; the next statements set the same rule as a
        // filter expression and as a QFilter.
        e.setCustFilterDesc(ResManager.loadKDString("（分录控制汇报数量 等于 是 and 分录（累计）汇报数量 小于 汇报上限数量) or 分录控制汇报数量 等于 否", "OrderToOrderReportPlugin_0", "mmc-prop-opplugin",
                new Object[0]));
        e.setCustFilterExpression(" (treeentryentity.isconreportqty = true and treeentryentity.reportqty < treeentryentity.repmaxqty) or treeentryentity.isconreportqty = false");
        QFilter isconreportqty2True = new QFilter(" treeentryentity.isconreportqty", "=", true);
        // The final true makes the third argument the row's own repmaxqty field rather than a
        // string value, matching the expression above.
        QFilter qFilter_reportqty = new QFilter("treeentryentity.reportqty", "<", "treeentryentity.repmaxqty", true);
        QFilter isconreportqty2False = new QFilter(" treeentryentity.isconreportqty", "=", false);
        // Built as (controlled and reportqty < repmaxqty) or not controlled: a controlled entry
        // with reportqty 5 and repmaxqty 5 is excluded, while an uncontrolled entry passes
        // whatever its quantities.
        QFilter qFilter = isconreportqty2True.and(qFilter_reportqty).or(isconreportqty2False);
        e.getCustQFilters().add(qFilter);
    }

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);
        String tgtMainType = this.getTgtMainType().toString();
        // Elements are found by the target main entity key, so each one is a whole generated
        // report bill.
        ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(tgtMainType);
        List<Long> mftOrderIdsList = new ArrayList<>(10);
        //日期换算缓存，key：日期_组织id,value：账期
        Map<String, Date> cacheBookDateMap = new HashMap<>(16);
        // 汇报日期转换为汇报账期
        for (ExtendedDataEntity extendedDataEntity : billDataEntitys) {
            Date reportDate = extendedDataEntity.getDataEntity().getDate("reportdate");
            // 汇报日期换算成账期
            extendedDataEntity.setValue("bookdate", this.getBookDate(reportDate, extendedDataEntity.getDataEntity().getDynamicObject("org").getLong("id"), cacheBookDateMap));
            // This first pass must finish collecting order entry ids from every report before the
            // single query below; the second pass reads the same sumentry collections again.
            DynamicObjectCollection sumentrys = (DynamicObjectCollection) extendedDataEntity.getValue("sumentry");
            for (DynamicObject row : sumentrys) {
                // Rows with order entry id 0 are skipped so the in-filter carries only real ids.
                if (null != row && 0 != row.getLong("mftentryid")) {
                    mftOrderIdsList.add(row.getLong("mftentryid"));
                }
            }
        }
        // With no source entry ids nothing is queried and no sub-rows are generated, but the
        // booking dates set above remain.
        if (!mftOrderIdsList.isEmpty()) {
            String selectPro = "treeentryentity.processroute,treeentryentity.id,treeentryentity.planbegintime,treeentryentity.planendtime,treeentryentity.routereplace,treeentryentity.programme";
            QFilter qf = new QFilter("treeentryentity.id", "in", mftOrderIdsList);
            Map<Long, Map<String, Object>> dsMap = new HashMap<>(16);
            // try-with-resources closes the DataSet once convertDsToMap has copied every row into
            // plain maps, which is why the later loops read dsMap and not the DataSet.
            try (DataSet mftOrderEntryDataSets = QueryServiceHelper.queryDataSet(this.getClass().getName(), "prop_mftorder", selectPro, qf.toArray(), null)) {
                //查询结果按 treeentryentity.id 放入本地缓存dsMap
                dsMap = convertDsToMap(mftOrderEntryDataSets);
            }
            // Ids are gathered from all entries first so routes and programmes each load in one
            // batch rather than once per sumentry.
            Set<Long> routeIDSet = this.getIDSet(dsMap, "pdmRoute");
            //处理工艺路线对象
            this.getRouteMap(routeIDSet);
            Set<Long> programmeIdSet = this.getIDSet(dsMap, "programme");
            //处理方案对象
            Map<Object, DynamicObject> programmeMap = this.getProgrammeMap(programmeIdSet);
            //生成汇报自动带出的子汇报记录
            for (ExtendedDataEntity extendedDataEntity : billDataEntitys) {
                DynamicObject reportBill = extendedDataEntity.getDataEntity();
                //汇报组织， 默认为汇报单上的汇报组织。
                Long orgId = 0L;
                if (null != reportBill && null != reportBill.getDynamicObject("org")) {
                    orgId = reportBill.getDynamicObject("org").getLong("id");
                }
                DynamicObjectCollection sumentrys = (DynamicObjectCollection) extendedDataEntity.getValue("sumentry");
                for (DynamicObject sumentry : sumentrys) {
                    if (null == sumentry) {
                        continue;
                    }
                    String matertype = sumentry.getString("matertype");
                    if (!"C".equals(matertype)) {//只处理物料类型为C的分录
                        continue;
                    }
                    Long mftOrderEntryId = sumentry.getLong("mftentryid");
                    Map<String, Object> orderMap = dsMap.get(mftOrderEntryId);
                    // A sumentry whose order entry the query did not return is left unchanged.
                    if (orderMap == null) {
                        continue;
                    }
                    Date planbegintime = null;
                    if (orderMap.get("planbegintime") != null) {
                        planbegintime = (Date) orderMap.get("planbegintime");
                    }
                    Date planendtime = null;
                    if (orderMap.get("planendtime") != null) {
                        planendtime = (Date) orderMap.get("planendtime");
                    }
                    Long programmeId = 0L;
                    if (orderMap.get("programme") != null) {
                        //programme是从生产订单带来的数据没有对应的dynamicobject属性值为数字类型
                        programmeId = Long.parseLong(orderMap.get("programme").toString());
                        DynamicObject programme = programmeMap.get(programmeId);
                        // When the programme is not in programmeMap, the sumentry keeps its
                        // existing sub-rows, because clearing happens only inside
                        // autoCreateActEntrysByProgramme.
                        if (null != programme) {
                            this.autoCreateActEntrysByProgramme(planbegintime, planendtime, programme, sumentry, orgId);
                        }
                    }
                }
            }
        }
    }

    //筛选出在给定组织下可用的基础资料id 放入set并且返回
    private Set<Long> filterByUseOrg(Set<Long> actIds, QFilter actQFilter, String baseDataName) {
        Set<Long> actSelectedIds = new HashSet<>(16);
        QFilter actQueryFilter = new QFilter("id", "in", actIds);
        // A null organization filter leaves only the id condition.
        if (null != actQFilter) {
            actQueryFilter.and(actQFilter);
        }
        // The result holds the ids among actIds whose objects load under both the id list and the
        // organization filter; an id the filter rejects is simply absent.
        Map<Object, DynamicObject> actMap = BusinessDataServiceHelper.loadFromCache(baseDataName, "id", actQueryFilter.toArray());

        for (Map.Entry<Object, DynamicObject> objectDynamicObjectEntry : actMap.entrySet()) {
            DynamicObject actObj = objectDynamicObjectEntry.getValue();
            if (null != actObj) {
                actSelectedIds.add(actObj.getLong("id"));
            }
        }
        return actSelectedIds;
    }

    /**
     * 按汇报日期和组织获取账期，结果按日期_组织缓存
     */
    private Date getBookDate(Date reportDate, Long orgID, Map<String, Date> cacheBookDateMap) {
        Date shortReportDate = DateUtils.getShortDate(reportDate);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // The key uses only the day, so reports of the same organization on the same day at
        // different times share one lookup, and the first report's full date is the one passed to
        // DateChangeProHelper.
        String mapKeys = sdf.format(shortReportDate) + "_" + orgID;
        Date bookDate = cacheBookDateMap.get(mapKeys);
        // A null result is stored but still reads as a miss, so it is fetched again on the next
        // call with that key.
        if (bookDate == null) {
            bookDate = DateChangeProHelper.getBookDate(reportDate, orgID);
            cacheBookDateMap.put(mapKeys, bookDate);
        }
        return bookDate;
    }

    //将DataSet中结果按 treeentryentity.id 转成字段值Map，id重复时后面的行覆盖前面的行
    private Map<Long, Map<String, Object>> convertDsToMap(DataSet ds) {
        // A null DataSet yields an empty map, which callers only read.
        if (ds == null) return Collections.emptyMap();
        //key：生产订单分录id，value：该分录的计划时间、工艺路线、方案
        Map<Long, Map<String, Object>> returnMap = new HashMap<>(16);
        while (ds.hasNext()) {
            Row mftOrderEntryDataSet = ds.next();
            long entryId = mftOrderEntryDataSet.getLong("treeentryentity.id");
            Date planbegintime = mftOrderEntryDataSet.getDate("treeentryentity.planbegintime");
            Date planendtime = mftOrderEntryDataSet.getDate("treeentryentity.planendtime");
            long pdmRoute = mftOrderEntryDataSet.getLong("treeentryentity.processroute");
            long programme = mftOrderEntryDataSet.getLong("treeentryentity.programme");
            Map<String, Object> paramMap = new HashMap<>(16);
            paramMap.put("planbegintime", planbegintime);
            paramMap.put("planendtime", planendtime);
            // pdmRoute and programme are the keys getIDSet is later asked for; renaming one here
            // without changing the caller would give an empty id set.
            paramMap.put("pdmRoute", pdmRoute);
            paramMap.put("programme", programme);
            returnMap.put(entryId, paramMap);
        }
        return returnMap;
    }

    //遍历dsMap 收集propKey对应的非零id放入rtIDSet并且返回
    private Set<Long> getIDSet(Map<Long, Map<String, Object>> dsMap, String propKey) {
        if (dsMap == null || dsMap.isEmpty()) {
            return Collections.emptySet();
        }
        Set<Long> rtIDSet = new HashSet<>(16);
        for (Map.Entry<Long, Map<String, Object>> paramMaps : dsMap.entrySet()) {
            Map<String, Object> paramMap = paramMaps.getValue();
            long pdmRoute = 0L;
            if (paramMap.get(propKey) != null) {
                // Values are stored as longs, so toString and parse round-trip them; 0 is treated
                // as no reference and dropped at the next check.
                pdmRoute = Long.parseLong(paramMap.get(propKey).toString());
            }
            if (0 != pdmRoute) {
                rtIDSet.add(pdmRoute);
            }
        }
        return rtIDSet;
    }

    //加载工艺路线对象
    private Map<Object, DynamicObject> getRouteMap(Set<Long> rtIDSet) {
        QFilter qfilter = new QFilter("id", "in", rtIDSet);
        // Loads the listed route and activity fields for the collected ids, keyed by primary key.
        return BusinessDataServiceHelper.loadFromCache("pdm_route", "processentry,processentry.actentryentity,actentryentity.activity,actentryentity.baseqty,actentryentity.standardformula1,actentryentity.actresource,actentryentity.activity.creatorg", new QFilter[]{qfilter});
    }

    //加载方案对象
    private Map<Object, DynamicObject> getProgrammeMap(Set<Long> idSet) {
        QFilter qfilter = new QFilter("id", "in", idSet);
        // Loads the programme fields that autoCreateActEntrysByProgramme reads, keyed by primary
        // key so afterConvert can look a programme up by its long id.
        return BusinessDataServiceHelper.loadFromCache("fmm_programe", "activenum,basicqty,activereportformula,resouce", new QFilter[]{qfilter});
    }

    //自动创建汇报工序分录
    private void autoCreateActEntrysByProgramme(Date planbegintime, Date planendtime, DynamicObject programme,
                                                DynamicObject sumentry, Long orgId) {
        // seq runs across both entry levels and counts only rows actually added: two processes
        // with 2 and 3 activities, one of them rejected, give seq 1 to 4.
        int seq = 0; //子汇报工序分录序号


        DynamicObjectCollection entryentity = programme.getDynamicObjectCollection("entryentity");
        Set<Long> actIds = new HashSet<>(16);
        Set<Long> formulaIds = new HashSet<>(16);
        Set<Long> resourceIds = new HashSet<>(16);
        //收集工序、标准衡量公式、资源id，用于按当前组织筛选
        for (DynamicObject processRow : entryentity) {
            if (null == processRow) {
                continue;
            }
            DynamicObjectCollection activeentity = processRow.getDynamicObjectCollection("activeentity");
            for (DynamicObject activeRow : activeentity) {
                if (null == activeRow) {
                    continue;
                }
                DynamicObject repactivity = activeRow.getDynamicObject("activenum");
                if (null != repactivity) {
                    actIds.add(repactivity.getLong("id"));
                }
                //标准衡量
                DynamicObject activereportformula = activeRow.getDynamicObject("activereportformula");
                if (null != activereportformula) {
                    formulaIds.add(activereportformula.getLong("id"));
                }
                //资源
                DynamicObject resouce = activeRow.getDynamicObject("resouce");
                if (null != resouce) {
                    resourceIds.add(resouce.getLong("id"));
                }
            }
        }
        //过滤出当前汇报组织可用的工序、公式、资源
        QFilter actQFilter = BaseDataServiceHelper.getBaseDataFilter("mpdm_processactivity", orgId);
        Set<Long> actSelectedIds = this.filterByUseOrg(actIds, actQFilter, "mpdm_processactivity");
        QFilter processformulaQFilter = BaseDataServiceHelper.getBaseDataFilter("mpdm_processformula", orgId);
        Set<Long> formulaSelectedIds = this.filterByUseOrg(formulaIds, processformulaQFilter, "mpdm_processformula");
        QFilter resourcesQFilter = BaseDataServiceHelper.getBaseDataFilter("mpdm_resources", orgId);
        Set<Long> resourceSelectedIds = this.filterByUseOrg(resourceIds, resourcesQFilter, "mpdm_resources");

        DynamicObjectCollection subRows = sumentry.getDynamicObjectCollection("subentryentity");
        // Clearing first makes the result replace any sub-rows the sumentry already had, so
        // repeating the conversion does not duplicate them.
        subRows.clear();
        //方案为两级分录：entryentity下的activeentity，需要两层嵌套取值
        for (DynamicObject processRow : entryentity) {
            if (null == processRow) {
                continue;
            }
            DynamicObjectCollection activeentity = processRow.getDynamicObjectCollection("activeentity");
            for (DynamicObject actEntryRow : activeentity) {
                if (null == actEntryRow) {
                    continue;
                }
                //工序
                DynamicObject repactivity = actEntryRow.getDynamicObject("activenum");
                //标准衡量
                DynamicObject activereportformula = actEntryRow.getDynamicObject("activereportformula");
                //资源
                DynamicObject resouce = actEntryRow.getDynamicObject("resouce");
                // && binds tighter than ||, so a row is skipped when any reference it has falls
                // outside its allowed set; a null reference never causes a skip, so a row with no
                // activity, formula or resource is still added.
                if (null != repactivity && !actSelectedIds.contains(repactivity.getLong("id")) || null != activereportformula && !formulaSelectedIds.contains(activereportformula.getLong("id")) || null != resouce && !resourceSelectedIds.contains(resouce.getLong("id"))) {
                    continue;
                }
                // addNew appends to subRows, so each kept activity becomes one sub-row in
                // programme order.
                DynamicObject subentryOrm = subRows.addNew();
                seq++;
                subentryOrm.set("seq", seq);
                subentryOrm.set("repactivity", repactivity);
                // Quantity, formula and resource come straight from the programme activity row;
                // start and finish reuse the order entry's planned times, which may be null.
                subentryOrm.set("repbaseqty", actEntryRow.get("basicqty"));
                subentryOrm.set("actstandardformula", actEntryRow.get("activereportformula"));
                subentryOrm.set("represources", actEntryRow.get("resouce"));
                subentryOrm.set("repactualbegintime", planbegintime);
                subentryOrm.set("repactualfinishtime", planendtime);
                //计算标准衡量值
                BigDecimal repactualqty = BigDecimal.ZERO;
                try {
                    DynamicObject processactivity = actEntryRow.getDynamicObject("activenum");
                    if (null != processactivity) {
                        Object processactivityPk = processactivity.getPkValue();
                        if (null != processactivityPk) {
                            // The activity is reloaded as a full mpdm_processactivity object, and
                            // runFormula evaluates it against the sub-row just filled, so the
                            // fields above must be set before this call.
                            processactivity = BusinessDataServiceHelper.loadSingleFromCache(processactivityPk, "mpdm_processactivity");
                            repactualqty = PropMftOrderReportHelper.runFormula(subentryOrm, processactivity);
                        }
                    }
                } catch (Exception e) {
                    logger.info("公式执行出错,请检查公式语法是否正确", e);
                }
                subentryOrm.set("repactualqty", repactualqty);
            }
        }

    }
}
