/*
 * Operation plug-in that adds a ProcessReportValidator to the operation's validators each time the
 * platform asks for them.
 */
package kd.mmc.prop.opplugin.processreport;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.mmc.prop.opplugin.processreport.validator.ProcessReportValidator;

public class ProcessreportOnAddVaOp extends AbstractOperationServicePlugIn {
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new ProcessReportValidator());
	}
}
