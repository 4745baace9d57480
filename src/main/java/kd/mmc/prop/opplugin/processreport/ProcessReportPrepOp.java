/*
 * Operation plug-in for the process report bill: when the operation prepares the fields to load,
 * it keeps the base selection and then applies ProcessReportUtils.setEntityColumn.
 */
package kd.mmc.prop.opplugin.processreport;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.mmc.prop.common.processreport.ProcessReportUtils;

/**
 * 工序汇报单操作 
 */
public class ProcessReportPrepOp extends AbstractOperationServicePlugIn {
	
	
	@Override 
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);    
        ProcessReportUtils.setEntityColumn(e);
    }
}
