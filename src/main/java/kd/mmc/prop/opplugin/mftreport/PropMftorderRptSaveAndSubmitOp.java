/*
 * Configures the save-and-submit operation of production report bills by registering the fields to
 * load and adding the bill validator.
 */
package kd.mmc.prop.opplugin.mftreport;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.mmc.prop.opplugin.mftreport.validator.PropMftorderReptBillValidator;

public class PropMftorderRptSaveAndSubmitOp extends AbstractOperationServicePlugIn {

	@Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
		// Besides the summary-row fields, it registers the subentryentity rows with their actual
		// begin and finish times, which the audit and unsubmit plugins do not load.
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("sumentry.mftentryid");
		fieldKeys.add("sumentry.seq");
		fieldKeys.add("sumentry.concesionbsqty");
		fieldKeys.add("sumentry.qualityorg");
		fieldKeys.add("sumentry.ischeckmaterial");
		fieldKeys.add("sumentry.producedept");
		fieldKeys.add("sumentry.ecostcenter");
		fieldKeys.add("sumentry.subentryentity");
		fieldKeys.add("subentryentity.seq");
		fieldKeys.add("subentryentity.repactualbegintime");
		fieldKeys.add("subentryentity.repactualfinishtime");
		fieldKeys.add("bookdate");
	}

	@Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		// Only the bill validator is added; the list validator used on audit and unsubmit is not.
		e.addValidator(new PropMftorderReptBillValidator());
	}
}
