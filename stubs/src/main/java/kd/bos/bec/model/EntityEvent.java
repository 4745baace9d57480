// Plain stand-in of the host platform's entity event: published by the operation runner after an operation.
package kd.bos.bec.model;

import java.util.List;

public class EntityEvent extends KDBizEvent {
    private final String entityNumber;
    private final String operation;
    private final List<String> businesskeys;

    public EntityEvent(String entityNumber, String operation, List<String> businesskeys) {
        this.entityNumber = entityNumber;
        this.operation = operation;
        this.businesskeys = businesskeys;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public String getOperation() {
        return operation;
    }

    /** The ids of the bills the operation went through, as text. */
    public List<String> getBusinesskeys() {
        return businesskeys;
    }
}
