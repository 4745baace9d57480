/*
 * Checks, when a process report is audited, that each component material has been issued enough
 * for the quantity reported so far, and adds a warning or error to the bill when it has not.
 * Summary-entry ids and order-entry ids are gathered from the bills in status "B". They drive a
 * chain of queries over reports, manufacturing orders, transaction types, order stock, routing
 * operations and materials. These are joined into one row per summary entry and component. Each
 * row is filtered by the transaction type's report-control range, then checked in
 * verifyFullyIssued. An entry-id-to-bill-index map lets each message land on the bill that owns
 * the entry.
 */
package kd.mmc.prop.opplugin.processreport.validator;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Validator whose only checking path is transactionTypeCheck, entered only from validate for the
 * audit operation.
 */
public class ProcessReportAuditValidator extends AbstractValidator {
    @Override
    public void validate() {
        // Any operate key other than "audit" falls through the switch, so those operations get no
        // messages from this validator.
        String operateKey = this.getOperateKey();
        // 仅审核操作做业务类型校验
        switch (operateKey) {
            case "audit":
                transactionTypeCheck();
                break;
        }
    }


    /**
     * 前置业务类型判断
     */
    private void transactionTypeCheck() {
        // entryIDs holds summary-entry keys, orderF7Ids holds the linked order-entry keys, and
        // mapping ties each summary entry to its bill's position in dataEntities.
        HashSet<Long> entryIDs = new HashSet<>();
        HashSet<Long> orderF7Ids = new HashSet<>();
        Map<Long, Integer> mapping = new HashMap<>();//构造分录和索引的映射
        // Only bills whose billstatus is "B" contribute ids; when none qualify, every query below
        // filters on empty sets and no message is added.
        for (int index = 0; index < dataEntities.length; index++) {
            ExtendedDataEntity entity = dataEntities[index];
            if (entity != null) {
                DynamicObject dataEntity = entity.getDataEntity();
                String billstatus = dataEntity.getString("billstatus");
                if ("B".equals(billstatus)) {
                    DynamicObjectCollection sumentrys = dataEntity.getDynamicObjectCollection("sumentry");
                    for (int entryIndex = 0; entryIndex < sumentrys.size(); entryIndex++) {
                        DynamicObject dynamicObject = sumentrys.get(entryIndex);
                        if (dynamicObject != null) {
                            Long entryid = (Long) dynamicObject.getPkValue();
                            DynamicObject manufactureentryid = dynamicObject.getDynamicObject("manufactureentryid");
                            if (manufactureentryid != null) {
                                // Several summary entries pointing at the same order entry
                                // collapse into one id in the set, so that order entry is queried
                                // once.
                                orderF7Ids.add((Long) manufactureentryid.getPkValue());
                            }
                            entryIDs.add(entryid);
                            // The value is the index into dataEntities, later used by
                            // verifyFullyIssued to attach the message to this bill.
                            mapping.put(entryid, index);
                        }
                    }
                }
            }
        }
        // 查询工序汇报单数据
        QFilter entryIdFilter = new QFilter("sumentry.id", "in", entryIDs);
        // Fetches one row per collected summary entry, with columns named by the aliases built in
        // getSelectProperties, such as entryid, oprentryid and manufactureentryid.
        DataSet processReports = QueryServiceHelper.queryDataSet("query_prop_processreportbill",
                "prop_processreportbill",
                this.getSelectProperties("prop_processreportbill"),
                new QFilter[]{entryIdFilter}, null);
        // Each DataSet opened below sits in its own try/finally, so all of them are closed in
        // reverse order even if a later query or join throws.
        try {
            DataSet result = null;

            // Order rows carry transactiontype, the tree entry id aliased as entryId, its baseqty
            // and billno.
            QFilter qFilter = new QFilter("treeentryentity.id", "in", orderF7Ids);
            DataSet ds =  QueryServiceHelper.queryDataSet("query_prop_mftorder",
                    "prop_mftorder",
                    this.getSelectProperties("prop_mftorder"),
                    new QFilter[]{qFilter}, "");

            try{
                HashSet<Long> transactiontypeIds = new HashSet<>();
                // Iterating a DataSet consumes it, so the ids are read from a copy and ds stays
                // usable for the join below.
                DataSet copyDS = ds.copy();
                while(copyDS.hasNext()){
                    Row next = copyDS.next();
                    transactiontypeIds.add(next.getLong("transactiontype"));
                }
                QFilter qfilter1 = new QFilter("id", "in", transactiontypeIds);
                // Columns come from the "mpdm_omtransactproduct" select list: id plus the
                // isprocedure, isreportpick, reportcontrol and reportcontrolrang flags.
                DataSet transactiontypeIdRows = QueryServiceHelper.queryDataSet("query_transactiontype",
                        "mpdm_transactproduct",
                        this.getSelectProperties("mpdm_omtransactproduct"),
                        new QFilter[]{qfilter1}, "");
                DataSet dataSet;
                try{
                    // Inner join on transactiontype = id gives each order entry its transaction
                    // type's report-control flags.
                    dataSet = ds.join(transactiontypeIdRows).select(new String[]{"billno",
                                    "baseqty",
                                    "isprocedure",
                                    "isreportpick",
                                    "reportcontrol",
                                    "reportcontrolrang", "entryId"})
                            .on("transactiontype", "id").finish();
                    // Joining on manufactureentryid = entryId attaches order data to each summary
                    // entry; entries with no matching order row drop out here.
                    result = processReports.join(dataSet)
                            .select(new String[]{"entryid", "oprentryid", "manufactureentryid",
                                    "completqty",
                                    "baseqty",
                                    "isprocedure",
                                    "isreportpick",
                                    "reportcontrol",
                                    "reportcontrolrang", "masterid","opra","processseq","oprno","totalcompletqty"}).on("manufactureentryid", "entryId")
                            .finish();
                }finally {
                    if (transactiontypeIdRows != null) {
                        transactiontypeIdRows.close();
                    }
                }
                // Only rows whose transaction type marks both the process flag and report-picking
                // go on to the stock check; all others are never verified.
                DataSet res = result.where("isprocedure=true").where("isreportpick=true");
                // Order stock (component) rows for the same order entries, with their issue
                // settings and issued, rejected, fed and demand quantities.
                DataSet mftStocks = QueryServiceHelper.queryDataSet("query_prop_mftstock",
                        "prop_mftstock",
                        this.getSelectProperties("prop_mftstock"),
                        new QFilter[]{new QFilter("orderentryid.id", "in", orderF7Ids)}, "");
                try {

                    // The four join keys match a component to a summary entry only when order
                    // entry, operation, process sequence and operation number all agree. This
                    // yields one row per summary entry and component used at that operation.
                    DataSet stock = res
                            .join(mftStocks)
                            .select(new String[]{"entryid", "oprentryid", "manufactureentryid",
                                    "completqty",
                                    "baseqty",
                                    "isprocedure",
                                    "isreportpick",
                                    "reportcontrol",
                                    "reportcontrolrang",
                                    "masterid", "stockMasterId", "isbackflush", "issuemode", "isbulkmaterial", "iskeypart", "overissuecontrl", "lackraitioqty", "qtytype",
                                    "actissueqty", "rejectedqty","feedingqty","fixscrap","demandqty"
                                    ,"totalcompletqty"})
                            .on("manufactureentryid", "orderentryid")
                            .on("opra","stockworkprocedureid")
                            .on("processseq","stockprocessseq")
                            .on("oprno","stockoprno")
                            .finish();
                    // The routing operation ids are read from a copy so that stock can still be
                    // joined afterwards.
                    DataSet copy = stock.copy();
                    Set<Long> oprentryids=new HashSet<>(16);
                    while(copy.hasNext()){
                        Row next = copy.next();
                        Long oprentryid = next.getLong("oprentryid");
                        oprentryids.add(oprentryid);
                    }
                    // Routing operation rows supply the cumulative reported quantity, head and
                    // operation quantities, unit precisions and rounding code used in the
                    // required-quantity formula.
                    DataSet mfttechnicsDataSet = QueryServiceHelper.queryDataSet("query_prop_manftech",
                            "prop_manftech",
                            this.getSelectProperties("prop_manftech"),
                            new QFilter[]{new QFilter("oprentryentity.id", "in",oprentryids)}, "");
                    try {
                        DataSet select = mfttechnicsDataSet.select(new String[]{"mfttechnics", "oprtotalreportqty", "headqty","headunit","operationqty","oprunit","precisionaccount"});
                        // Joined on oprentryid = mfttechnics, so each component row gains the
                        // figures of its own operation.
                        DataSet result1 = stock
                                .join(select)
                                .select(new String[]{"entryid", "completqty", "baseqty", "isprocedure", "isreportpick","reportcontrol","reportcontrolrang","masterid","stockMasterId","isbackflush","issuemode","isbulkmaterial","precisionaccount","iskeypart","overissuecontrl","lackraitioqty","qtytype","actissueqty","rejectedqty","feedingqty","fixscrap","demandqty","oprtotalreportqty","headqty","headunit","operationqty","oprunit","totalcompletqty"})
                                .on("oprentryid", "mfttechnics")
                                .finish();

                        // Product master ids and component master ids are collected in one pass
                        // over a copy, for the two material lookups below.
                        DataSet copyResult = result1.copy();
                        Set<Long> masterids = new HashSet<>();
                        Set<Long> stockMasterIds = new HashSet<>();
                        copyResult.forEach(resultRow -> {
                            stockMasterIds.add(resultRow.getLong("stockMasterId"));
                            masterids.add(resultRow.getLong("masterid"));
                        });
                        // The "masterid" key selects id, number and name for the products.
                        DataSet materials = QueryServiceHelper.queryDataSet("queryMaterial",
                                "bd_material",
                                this.getSelectProperties("masterid"),
                                new QFilter[]{new QFilter("id", "in", masterids)}, "");
                        try {
                            // Adds the product's number and name; rows whose product master is not
                            // found drop out of the inner join.
                            DataSet productResult = result1.join(materials)
                                    .select(new String[]{"entryid", "completqty", "baseqty", "isprocedure", "isreportpick",
                                            "reportcontrol","reportcontrolrang","number","name",
                                            "stockMasterId","isbackflush","issuemode","isbulkmaterial","precisionaccount","iskeypart","overissuecontrl","lackraitioqty","qtytype",
                                            "actissueqty","rejectedqty","feedingqty","fixscrap","demandqty","oprtotalreportqty","headqty","headunit","operationqty","oprunit",
                                            "totalcompletqty"})
                                    .on("masterid", "id")
                                    .finish();

                            // The "stockMasterId" key aliases number and name as materialnumber
                            // and materialname, so component columns do not clash with the product
                            // columns already present.
                            DataSet stockMaterials = QueryServiceHelper.queryDataSet("queryStockMaterial",
                                    "bd_material",
                                    this.getSelectProperties("stockMasterId"),
                                    new QFilter[]{new QFilter("id", "in", stockMasterIds)}, "");
                            try {
                                DataSet result2 = productResult.join(stockMaterials)
                                        .select(new String[]{"entryid", "completqty", "baseqty", "isprocedure", "isreportpick",
                                                "reportcontrol","reportcontrolrang","number","name","materialnumber","materialname",
                                                "isbackflush","issuemode","isbulkmaterial","precisionaccount","iskeypart","overissuecontrl","lackraitioqty","qtytype",
                                                "actissueqty","rejectedqty","feedingqty","fixscrap","demandqty","oprtotalreportqty","headqty","headunit","operationqty","oprunit",
                                                "totalcompletqty"})
                                        .on("stockMasterId","id")
                                        .finish();
                                // Each row is one component of one summary entry, carrying
                                // everything verifyFullyIssued reads.
                                while (result2.hasNext()) {
                                    Row next = result2.next();
                                    String reportcontrolrang = next.getString("reportcontrolrang");
                                    String isbackflush = next.getString("isbackflush");
                                    Boolean isbulkmaterial = next.getBoolean("isbulkmaterial");
                                    String issuemode = next.getString("issuemode");
                                    Boolean iskeypart = next.getBoolean("iskeypart");

                                    // 按汇报控制范围筛选需要校验领料的物料
                                    switch (reportcontrolrang) {
                                        // Range "A" checks only components with isbackflush "A"
                                        // that are not bulk material and whose issue mode is not
                                        // "C".
                                        case "A":
                                            if ("A".equals(isbackflush) && !isbulkmaterial && !"C".equals(issuemode)) {
                                                verifyFullyIssued(next,mapping);
                                            }
                                            break;
                                        case "B":
                                            // Range "B" narrows the check to key parts, with the
                                            // same bulk-material and issue-mode exclusions.
                                            if (iskeypart && !isbulkmaterial && !"C".equals(issuemode)) {
                                                verifyFullyIssued(next,mapping);
                                            }
                                            break;
                                        case "C":
                                            // Range "C" checks every non-bulk component whose
                                            // issue mode is not "C"; any other range value checks
                                            // nothing.
                                            if (!isbulkmaterial && !"C".equals(issuemode)) {
                                                verifyFullyIssued(next,mapping);
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            } finally{
                                if (stockMaterials != null) {
                                    stockMaterials.close();
                                }
                            }
                        } finally{
                            if (materials != null) {
                                materials.close();
                            }
                        }

                    } finally {
                        if (mfttechnicsDataSet != null) {
                            mfttechnicsDataSet.close();
                        }
                    }
                }finally {
                    if (mftStocks != null) {
                        mftStocks.close();
                    }
                }
            }finally {
                if (ds != null) {
                    ds.close();
                }
            }
        } finally {
            if (processReports != null) {
                processReports.close();
            }
        }
    }

    /**
     * 校验实际领用数（实际发料-退料+投料）是否小于应领用数，小于时按汇报控制添加提示或阻断信息
     */
    private void verifyFullyIssued(Row row, Map<Long, Integer> mapping) {
        // All quantities, precisions and control codes come from the joined row; the column
        // aliases are fixed in getSelectProperties.
        BigDecimal actissueqty = row.getBigDecimal("actissueqty");
        BigDecimal rejectedqty = row.getBigDecimal("rejectedqty");
        BigDecimal feedingqty = row.getBigDecimal("feedingqty");
        BigDecimal oprtotalreportqty = row.getBigDecimal("oprtotalreportqty");
        BigDecimal completqty = row.getBigDecimal("completqty");
        BigDecimal headqty = row.getBigDecimal("headqty");
        Integer headunit = row.getInteger("headunit");
        Integer precisionaccount = row.getInteger("precisionaccount");
        BigDecimal operationqty = row.getBigDecimal("operationqty");
        Integer oprunit = row.getInteger("oprunit");
        BigDecimal demandqty = row.getBigDecimal("demandqty");
        BigDecimal fixscrap = row.getBigDecimal("fixscrap");
        BigDecimal baseqty = row.getBigDecimal("baseqty");//工单分录基本数量
        String qtytype = row.getString("qtytype");
        String overissuecontrl = row.getString("overissuecontrl");
        BigDecimal lackraitioqty = row.getBigDecimal("lackraitioqty");
        String reportcontrol = row.getString("reportcontrol");

        // Cumulative reported quantity including this completion, shown in the message; for
        // example 3 already reported plus 2 now gives 5.
        BigDecimal totalcompletqty = oprtotalreportqty.add(completqty);

        // Key into mapping to find which bill the message belongs to.
        Long entryid = row.getLong("entryid");
        //实际已领用数
        BigDecimal issuedQty = actissueqty.subtract(rejectedqty).add(feedingqty);

        //应领用数 = (需求量-固定损耗)*(工序累计汇报数量+本次完工数量)*数量/(工单基本数量*工序数量)

        BigDecimal numerator=(demandqty.subtract(fixscrap)).multiply(oprtotalreportqty.add(completqty)).multiply(headqty);
        BigDecimal denominator=(baseqty.multiply(operationqty));
        // Required quantity = (demandqty - fixscrap) * (oprtotalreportqty + completqty) * headqty
        // / (baseqty * operationqty), with headunit as scale, rounded by precisionaccount: 1 half-up,
        // 2 down, otherwise up. Example: (10 - 0) * (3 + 2) * 1 / (5 * 1) = 10. A zero baseqty or
        // operationqty makes divide throw ArithmeticException.
        int roundType = precisionaccount == 1 ? BigDecimal.ROUND_HALF_UP : precisionaccount == 2 ? BigDecimal.ROUND_DOWN : BigDecimal.ROUND_UP;
        BigDecimal qtyToIssue=numerator.divide(denominator, headunit, roundType);
        BigDecimal accountedQty=null;
        // qtytype "B" compares against the full demand quantity regardless of progress. "A" and
        // "C" depend on overissuecontrl. Any other value leaves accountedQty null, which becomes
        // zero below.
        switch (qtytype){
            case "B":
                accountedQty=demandqty;
                break;
            case "A":
            case "C":
                // overissuecontrl "A" uses the progress-based required quantity, and "B" uses the
                // smaller of that and lackraitioqty. Any other value leaves accountedQty null, so
                // it is compared as zero and a message appears only if issuedQty is negative.
                switch (overissuecontrl){
                    case "A":
                        accountedQty=qtyToIssue;
                        break;
                    case "B":
                        // 取应领用数与欠料比例数量的较小值
                        if (qtyToIssue.compareTo(lackraitioqty) < 0) {
                            accountedQty=qtyToIssue;
                        }else{
                            accountedQty=lackraitioqty;
                        }
                        break;
                }
                break;
        }
        if (issuedQty == null) {
            issuedQty = BigDecimal.ZERO;
        }
        if (accountedQty == null) {
            accountedQty = BigDecimal.ZERO;
        }
        // When the operation option carries the processreportaudit variable, the transaction
        // type's reportcontrol decides; without it every shortfall is treated as blocking.
        boolean processreportaudit = this.getOption().containsVariable("processreportaudit");
        if (!processreportaudit){
            reportcontrol = "B";//未传入processreportaudit变量时按阻断处理
        }
        // Only a strict shortfall reports. Issued 10 against accounted 10 passes, while 9.5
        // against 10 adds a message.
        if (issuedQty.compareTo(accountedQty) < 0) {
            Integer rowIndex = mapping.get(entryid);
            String materialnumber = row.getString("materialnumber");
            String materialname = row.getString("materialname");
            String number = row.getString("number");
            String name = row.getString("name");
            // The cumulative quantity is scaled to the operation unit's precision, and the
            // accounted and issued quantities to the head unit's precision, all with the rounding
            // mode chosen from precisionaccount.
            String message = String.format(ResManager.loadKDString("存在未完全领料的物料：工序汇报产品编码[%1$s] 产品名称[%2$s] 累计汇报数量[%3$s]，物料编码[%4$s] 物料名称[%5$s]应领用[%6$s]，实际领用[%7$s]。",
                    "ProcessReportAuditValidator_0", "mmc-prop-opplugin", new Object[0]),
                    number, name,
                    totalcompletqty.setScale(oprunit, roundType).toPlainString(),
                    materialnumber, materialname,
                    accountedQty.setScale(headunit, roundType).toPlainString(),
                    issuedQty.setScale(headunit, roundType).toPlainString());

            // "A" adds a warning and "B" an error to the owning bill; any other reportcontrol
            // value adds nothing.
            switch (reportcontrol) {
                case "A":
                    addWarningMessage(this.dataEntities[rowIndex],message);
                    break;
                case "B":
                    addErrorMessage(this.dataEntities[rowIndex],message);
                    break;
            }
        }

    }


    /**
     * Builds the comma-separated select list for a query. The aliases set here are the exact
     * column names the joins, on-clauses and row getters above rely on, and an unmatched key adds
     * no fields.
     */
    private String getSelectProperties(String billType) {
        StringJoiner stringJoiner = new StringJoiner(",");
        switch (billType) {
            case "prop_processreportbill":
            case "sfc_processreportbill":
                // Report columns are aliased so that entryid, manufactureentryid, opra, processseq
                // and oprno line up with the join keys used later.
                stringJoiner.add("sumentry.id AS entryid");
                stringJoiner.add("sumentry.oprentry AS oprentryid");
                stringJoiner.add("sumentry.completqty AS completqty");
                stringJoiner.add("sumentry.manufacturenun AS manufacturenun");
                stringJoiner.add("sumentry.manufactureentryid.id AS manufactureentryid");
                stringJoiner.add("sumentry.material.masterid AS masterid");
                stringJoiner.add("sumentry.opra as opra");
                stringJoiner.add("sumentry.processseq as processseq");
                stringJoiner.add("sumentry.oprno as oprno");
                stringJoiner.add("sumentry.totalcompletqty as totalcompletqty");
                break;
            case "prop_manftech":
            case "sfc_manftech":
                stringJoiner.add("oprentryentity.id as mfttechnics");
                stringJoiner.add("oprentryentity.oprtotalreportqty as oprtotalreportqty");
                stringJoiner.add("oprentryentity.headqty as headqty");
                // headunit carries the unit's precision, used as the division scale and the
                // display scale. precisionaccount carries the unit's rounding code.
                stringJoiner.add("oprentryentity.headunit.precision as headunit");
                stringJoiner.add("oprentryentity.headunit.precisionaccount as precisionaccount");
                stringJoiner.add("oprentryentity.operationqty as operationqty");
                stringJoiner.add("oprentryentity.oprunit.precision as oprunit");
                break;
            case "prop_mftstock":
            case "pom_mftstock":
                // orderentryid is the key the stock rows join on against the report's
                // manufactureentryid.
                stringJoiner.add("orderentryid.id as orderentryid");
                stringJoiner.add("stockentry.materialid.masterid as stockMasterId");
                stringJoiner.add("stockentry.isbackflush as isbackflush");
                stringJoiner.add("stockentry.issuemode as issuemode");
                stringJoiner.add("stockentry.isbulkmaterial as isbulkmaterial");
                stringJoiner.add("stockentry.iskeypart as iskeypart");
                stringJoiner.add("stockentry.overissuecontrl as overissuecontrl");
                stringJoiner.add("stockentry.lackraitioqty as lackraitioqty");
                stringJoiner.add("stockentry.qtytype as qtytype");
                // Operation, sequence and operation number get a "stock" prefix so they stay
                // distinct from the report's opra, processseq and oprno columns in the four-key
                // join.
                stringJoiner.add("stockentry.workprocedureid as stockworkprocedureid");
                stringJoiner.add("stockentry.processseq as stockprocessseq");
                stringJoiner.add("stockentry.oprno as stockoprno");
                stringJoiner.add("stockentry.actissueqty as actissueqty");
                stringJoiner.add("stockentry.rejectedqty as rejectedqty");
                stringJoiner.add("stockentry.feedingqty as feedingqty");
                stringJoiner.add("stockentry.fixscrap as fixscrap");
                stringJoiner.add("stockentry.demandqty as demandqty");

                break;

            case "mpdm_omtransactproduct":
                // The id column is matched against the order's transactiontype in the order join.
                stringJoiner.add("id");
                stringJoiner.add("isprocedure");
                stringJoiner.add("isreportpick");
                stringJoiner.add("reportcontrol");
                stringJoiner.add("reportcontrolrang");
                break;
            case "pom_mftorder":
            case "prop_mftorder":
                stringJoiner.add("transactiontype");
                // The alias entryId is what the report's manufactureentryid is joined on.
                stringJoiner.add("treeentryentity.id as entryId");
                stringJoiner.add("treeentryentity.baseqty AS baseqty");
                stringJoiner.add("billno");
                break;
            // These two keys are alias sets rather than entity names; both query bd_material but
            // label the columns for product or component.
            case "masterid":
                stringJoiner.add("id");
                stringJoiner.add("number");
                stringJoiner.add("name");
                break;
            case "stockMasterId":
                stringJoiner.add("id");
                stringJoiner.add("number As materialnumber");
                stringJoiner.add("name As materialname");
                break;
            default:
                break;
        }
        return stringJoiner.toString();
    }
}
