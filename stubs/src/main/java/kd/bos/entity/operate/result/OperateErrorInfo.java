// Plain stand-in of the host platform's operation error or warning, on one bill (pk value).
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public class OperateErrorInfo implements IOperateInfo {
    private String title;
    private String message;
    private Object pkValue;
    private ErrorLevel level = ErrorLevel.Error;

    public OperateErrorInfo() {
    }

    public OperateErrorInfo(String title, String message, Object pkValue, ErrorLevel level) {
        this.title = title;
        this.message = message;
        this.pkValue = pkValue;
        this.level = level;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public Object getPkValue() {
        return pkValue;
    }

    public void setPkValue(Object pkValue) {
        this.pkValue = pkValue;
    }

    @Override
    public ErrorLevel getLevel() {
        return level;
    }

    public void setLevel(ErrorLevel level) {
        this.level = level;
    }

    @Override
    public String toString() {
        return level + " [" + pkValue + "] " + message;
    }
}
