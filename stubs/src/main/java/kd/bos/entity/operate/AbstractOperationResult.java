// Plain stand-in of the host platform's operation result base: success flag, message, errors and warnings.
package kd.bos.entity.operate;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.validate.ErrorLevel;

public abstract class AbstractOperationResult {
    private boolean success = true;
    private String message;
    private final List<IOperateInfo> errors = new ArrayList<>();
    private final List<IOperateInfo> warnings = new ArrayList<>();

    /** A Warning-level info goes to the warnings; any other is an error and makes the result fail. */
    public void addErrorInfo(IOperateInfo info) {
        if (info.getLevel() == ErrorLevel.Warning) {
            warnings.add(info);
        } else {
            errors.add(info);
            success = false;
        }
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    /** The message set, else the distinct error messages joined. */
    public String getMessage() {
        if (message != null || errors.isEmpty()) {
            return message;
        }
        Set<String> msgs = new LinkedHashSet<>();
        for (IOperateInfo info : errors) {
            msgs.add(info.getMessage());
        }
        return String.join("; ", msgs);
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /** The errors (warnings are read with getWarnings). */
    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return errors;
    }

    /** Stand-in extra: the warnings, which do not block. */
    public List<IOperateInfo> getWarnings() {
        return warnings;
    }
}
