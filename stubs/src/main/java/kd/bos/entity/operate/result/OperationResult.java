// Plain stand-in of the host platform's operation result: adds the ids of the bills the operation went through.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.AbstractOperationResult;

public class OperationResult extends AbstractOperationResult {
    private final List<Object> successPkIds = new ArrayList<>();

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    @Override
    public String toString() {
        return "success=" + isSuccess() + " ids=" + successPkIds + " message=" + getMessage()
                + " errors=" + getAllErrorOrValidateInfo() + " warnings=" + getWarnings();
    }
}
