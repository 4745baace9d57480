/*
 * Adds the fields that the process report's submit, audit and unaudit operations read to the
 * operation's field list, so the loaded bills carry them.
 */
package kd.mmc.prop.common.processreport;

import java.util.Arrays;

import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 * 工序汇报单操作工具
 */
public class ProcessReportUtils {

    /** 工序汇报单提交、审核、反审核时读取的字段 */
    private static final String FIELDS = "billno,billstatus,org,bookdate,reportdate,transactiontype,ischargeoff,"
            + "staffreport,checkcoopation,sumentry,oprentry,oprentryid,mfttechnics,processseq,oprno,opra,"
            + "manufactureid,manufactureentryid,manufacturenun,manufacturerow,material,auxproperty,batchno,"
            + "baseunit,oprunit,matertype,confirmoprstatus,firstinspection,inspectiontype,qualityorg,warehousepoint,"
            + "completqty,qualifyqty,receiveqty,workwasteqty,scrapqty,junkqty,repairqty,checkreworkqty,completbaseqty,"
            + "totalcompletqty,ismilestoneprocess,childreportentity,qtyfield,proportion,repsubentryentity,"
            + "repactivity,repbaseqty,repactualqty,repactualbegintime,repactualfinishtime,represources,"
            + "seq,otherproductentity,srcorderentryid2,outputtype2,material2,produceunit2,qualifyqty2,receiveqty2,junkqty2,"
            + "repairqty2,reworkqty2,inwarehouseorg2,batchno2,ownertype2,inwarconsigner2,warehouse2,position2,"
            + "subentryentity1,material3,unitfield3,qualifyqty3,conformityqty3,discardqty3,badconformityqty3";

    public static void setEntityColumn(PreparePropertysEventArgs e) {
        // The list is split on commas with no trimming, so a name with a space in it would not
        // match a field.
        e.getFieldKeys().addAll(Arrays.asList(FIELDS.split(",")));
    }
}
