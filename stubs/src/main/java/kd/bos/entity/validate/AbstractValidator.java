// Plain stand-in of the host platform's validator base: the runner sets the context, validate() adds messages per bill.
package kd.bos.entity.validate;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;

public abstract class AbstractValidator {
    protected ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    private String entityKey;
    private String operateKey;
    private OperateOption option;
    private final Map<OperateErrorInfo, ExtendedDataEntity> messages = new LinkedHashMap<>();

    /** Stand-in wiring, called by the runner before validate(). */
    public void initialize(String entityKey, String operateKey, OperateOption option, ExtendedDataEntity[] dataEntities) {
        this.entityKey = entityKey;
        this.operateKey = operateKey;
        this.option = option;
        this.dataEntities = dataEntities;
        this.messages.clear();
    }

    public abstract void validate();

    public String getEntityKey() {
        return entityKey;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public OperateOption getOption() {
        return option;
    }

    public void addErrorMessage(ExtendedDataEntity entity, String message) {
        addMessage(entity, message, ErrorLevel.Error);
    }

    public void addWarningMessage(ExtendedDataEntity entity, String message) {
        addMessage(entity, message, ErrorLevel.Warning);
    }

    public void addMessage(ExtendedDataEntity entity, String message, ErrorLevel level) {
        OperateErrorInfo info = new OperateErrorInfo(getClass().getSimpleName(), message, entity.getBillPkId(), level);
        messages.put(info, entity);
    }

    /** Stand-in extra: the messages added (each on the bill's pk), with the entity each is on. */
    public Map<OperateErrorInfo, ExtendedDataEntity> getMessages() {
        return messages;
    }
}
