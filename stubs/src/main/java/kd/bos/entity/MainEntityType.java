// Plain stand-in of the host platform's main entity type: a bill's entity name.
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityType;

public class MainEntityType implements IDataEntityType {
    private final String name;

    public MainEntityType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
