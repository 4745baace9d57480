// Stand-in machinery: loads a JSON data file into the store and prints the store as JSON.
package kd.bos.standin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class Json {
    /** Top level: entity name to a list of bills; lists inside are entry rows, other objects references. */
    public static void load(String json) {
        JSONObject top = JSON.parseObject(json, Feature.OrderedField);
        for (Map.Entry<String, Object> e : top.entrySet()) {
            List<DynamicObject> bills = new ArrayList<>();
            for (Object bill : (JSONArray) e.getValue()) {
                bills.add(toObject(e.getKey(), (JSONObject) bill));
            }
            Store.save(bills.toArray(new DynamicObject[0]));
        }
    }

    private static DynamicObject toObject(String name, JSONObject json) {
        DynamicObject obj = new DynamicObject(name);
        for (Map.Entry<String, Object> e : json.entrySet()) {
            obj.set(e.getKey(), toValue(e.getKey(), e.getValue()));
        }
        return obj;
    }

    private static Object toValue(String name, Object v) {
        if (v instanceof JSONObject) {
            return toObject(name, (JSONObject) v);
        }
        if (v instanceof JSONArray) {
            DynamicObjectCollection rows = new DynamicObjectCollection(name);
            for (Object row : (JSONArray) v) {
                rows.add(toObject(name, (JSONObject) row));
            }
            return rows;
        }
        if (v instanceof BigDecimal && ((BigDecimal) v).scale() <= 0) {
            v = ((BigDecimal) v).longValueExact();
        }
        if (v instanceof Integer || v instanceof Long || v instanceof Short) {
            long id = ((Number) v).longValue();
            if ("id".equals(name)) {
                Store.seenId(id);
            }
            return id;
        }
        if (v instanceof String && Values.parseDate((String) v) != null) {
            return Values.parseDate((String) v);
        }
        return v;
    }

    public static String dump() {
        Map<String, Object> top = new LinkedHashMap<>();
        for (String entity : Store.entities()) {
            List<Object> bills = new ArrayList<>();
            for (DynamicObject bill : Store.rows(entity)) {
                bills.add(toJson(bill));
            }
            top.put(entity, bills);
        }
        return JSON.toJSONString(top, SerializerFeature.PrettyFormat);
    }

    private static Object toJson(Object v) {
        if (v instanceof DynamicObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : ((DynamicObject) v).getProperties().entrySet()) {
                map.put(e.getKey(), toJson(e.getValue()));
            }
            return map;
        }
        if (v instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object row : (List<?>) v) {
                list.add(toJson(row));
            }
            return list;
        }
        return v instanceof Date ? Values.format((Date) v) : v;
    }
}
