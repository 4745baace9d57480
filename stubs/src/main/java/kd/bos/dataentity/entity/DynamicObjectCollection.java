// Plain stand-in of the host platform's entry collection: a list of rows of one entry key.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private final String entryKey;

    public DynamicObjectCollection() {
        this(null);
    }

    public DynamicObjectCollection(String entryKey) {
        this.entryKey = entryKey;
    }

    public String getEntryKey() {
        return entryKey;
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(entryKey);
        add(row);
        return row;
    }

    public int getRowCount() {
        return size();
    }
}
