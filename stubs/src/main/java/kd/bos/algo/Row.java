// Plain stand-in of the host platform's query row: named values, read as DynamicObject reads them.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.standin.Values;

public class Row {
    private final Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public Row(Map<String, Object> values) {
        this.values.putAll(values);
    }

    public Map<String, Object> values() {
        return values;
    }

    public Object get(String name) {
        return values.get(name);
    }

    public String getString(String name) {
        return Values.toStr(get(name));
    }

    public Long getLong(String name) {
        return Values.toLong(get(name));
    }

    public Integer getInteger(String name) {
        return (int) Values.toLong(get(name));
    }

    public Boolean getBoolean(String name) {
        return Values.toBoolean(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        return Values.toBigDecimal(get(name));
    }

    public Date getDate(String name) {
        return Values.toDate(get(name));
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
