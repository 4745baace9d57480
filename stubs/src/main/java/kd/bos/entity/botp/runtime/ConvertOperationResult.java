// Plain stand-in of the host platform's push result: success, message, source bill reports and the built targets (not stored).
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IRefrencedataProvider;

public class ConvertOperationResult {
    private final boolean success;
    private final String message;
    private final List<DynamicObject> targets;
    private final List<SourceBillReport> billReports;

    public ConvertOperationResult(boolean success, String message, List<DynamicObject> targets,
            List<SourceBillReport> billReports) {
        this.success = success;
        this.message = message;
        this.targets = targets;
        this.billReports = billReports;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public List<SourceBillReport> getBillReports() {
        return billReports;
    }

    /** The built target bills, after the provider filled their references; the caller saves them. */
    public List<DynamicObject> loadTargetDataObjects(IRefrencedataProvider provider, MainEntityType type) {
        DynamicObject[] bills = targets.toArray(new DynamicObject[0]);
        if (provider != null && bills.length > 0) {
            provider.fillReferenceData(bills, type);
        }
        return new ArrayList<>(Arrays.asList(bills));
    }
}
