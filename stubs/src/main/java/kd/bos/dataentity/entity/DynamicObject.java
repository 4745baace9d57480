// Plain stand-in of the host platform's data object: a map of properties with an entity type name.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.standin.Values;

public class DynamicObject {
    private final IDataEntityType type;
    private final Map<String, Object> properties = new LinkedHashMap<>();

    public DynamicObject(String entityName) {
        this(new MainEntityType(entityName));
    }

    public DynamicObject(IDataEntityType type) {
        this.type = type;
    }

    public IDataEntityType getDataEntityType() {
        return type;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    public boolean containsProperty(String name) {
        return properties.containsKey(name);
    }

    /** Reads a dotted path through references; null when a step is missing. */
    public Object get(String path) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            return properties.get(path);
        }
        Object ref = properties.get(path.substring(0, dot));
        return ref instanceof DynamicObject ? ((DynamicObject) ref).get(path.substring(dot + 1)) : null;
    }

    /** Sets a property; a dotted name sets it on the reference, created when missing. */
    public void set(String name, Object value) {
        int dot = name.indexOf('.');
        if (dot < 0) {
            properties.put(name, value);
            return;
        }
        String refName = name.substring(0, dot);
        Object ref = properties.get(refName);
        if (!(ref instanceof DynamicObject)) {
            ref = new DynamicObject(refName);
            properties.put(refName, ref);
        }
        ((DynamicObject) ref).set(name.substring(dot + 1), value);
    }

    public Object getPkValue() {
        Object id = properties.get("id");
        return id == null ? 0L : id;
    }

    public String getString(String path) {
        return Values.toStr(get(path));
    }

    public long getLong(String path) {
        return Values.toLong(get(path));
    }

    public int getInt(String path) {
        return (int) Values.toLong(get(path));
    }

    public boolean getBoolean(String path) {
        return Values.toBoolean(get(path));
    }

    public BigDecimal getBigDecimal(String path) {
        return Values.toBigDecimal(get(path));
    }

    public Date getDate(String path) {
        return Values.toDate(get(path));
    }

    public DynamicObject getDynamicObject(String path) {
        Object v = get(path);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = properties.get(name);
        if (!(v instanceof DynamicObjectCollection)) {
            v = new DynamicObjectCollection(name);
            properties.put(name, v);
        }
        return (DynamicObjectCollection) v;
    }

    /** Deep copy with the same ids. */
    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(type);
        for (Map.Entry<String, Object> e : properties.entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObject) {
                v = ((DynamicObject) v).copy();
            } else if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = new DynamicObjectCollection(((DynamicObjectCollection) v).getEntryKey());
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(row.copy());
                }
                v = rows;
            }
            copy.properties.put(e.getKey(), v);
        }
        return copy;
    }

    private boolean hasId() {
        return Values.toLong(properties.get("id")) != 0L;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        return o instanceof DynamicObject && hasId() && ((DynamicObject) o).hasId()
                && Values.toLong(properties.get("id")) == Values.toLong(((DynamicObject) o).properties.get("id"));
    }

    @Override
    public int hashCode() {
        return hasId() ? Long.hashCode(Values.toLong(properties.get("id"))) : System.identityHashCode(this);
    }

    @Override
    public String toString() {
        return type.getName() + properties;
    }
}
