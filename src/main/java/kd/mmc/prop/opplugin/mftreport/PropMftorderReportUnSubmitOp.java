/*
 * Configures the unsubmit operation of production report bills: it registers the report fields to
 * load and adds the list validator, and no bill validator.
 */
package kd.mmc.prop.opplugin.mftreport;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.mmc.prop.opplugin.mftreport.validator.PropMftorderReptListValidator;

public class PropMftorderReportUnSubmitOp extends AbstractOperationServicePlugIn {

	@Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
		// Registers the summary-row and header fields loaded for each bill in this operation, a
		// subset of what the audit plugin registers.
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("sumentry.isautowarehouse");
		fieldKeys.add("sumentry.manufacturenun");
		fieldKeys.add("sumentry.mftentryid");
		fieldKeys.add("sumentry.completqty");
		fieldKeys.add("sumentry.completbsqty");
		fieldKeys.add("sumentry.matertype");
		fieldKeys.add("sumentry.material");
		fieldKeys.add("sumentry.seq");
		fieldKeys.add("sumentry.concesionbsqty");
		fieldKeys.add("sumentry.qualityorg");
		fieldKeys.add("sumentry.ischeckmaterial");
		fieldKeys.add("reportdate");
		fieldKeys.add("completbsqty");
		fieldKeys.add("bookdate");
	}

	@Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		// Only the list validator is added here, unlike audit, which adds both.
		e.addValidator(new PropMftorderReptListValidator());
	}
}
