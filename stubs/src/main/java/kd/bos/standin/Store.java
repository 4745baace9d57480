// Stand-in machinery: the in-memory store of bills by entity name, which all host helpers read and write.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class Store {
    private static Map<String, List<DynamicObject>> bills = new LinkedHashMap<>();
    private static final AtomicLong ids = new AtomicLong(1000000L);

    public static long newId() {
        return ids.incrementAndGet();
    }

    /** Keeps new ids above one that came in with data. */
    public static void seenId(long id) {
        ids.accumulateAndGet(id, Math::max);
    }

    /** The stored bills of an entity; an unknown entity has none. */
    public static synchronized List<DynamicObject> rows(String entity) {
        return bills.getOrDefault(entity, new ArrayList<>());
    }

    public static Set<String> entities() {
        return bills.keySet();
    }

    /** Copies of the bills any of whose rows pass all filters. */
    public static synchronized DynamicObject[] load(String entity, QFilter[] filters) {
        List<String> fields = QFilter.fieldsOf(filters);
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject bill : rows(entity)) {
            for (Paths.Ctx ctx : Paths.expand(bill, fields)) {
                if (QFilter.testAll(filters, ctx)) {
                    result.add(bill.copy());
                    break;
                }
            }
        }
        return result.toArray(new DynamicObject[0]);
    }

    public static synchronized DynamicObject loadById(String entity, Object id) {
        long pk = Values.toLong(id);
        for (DynamicObject bill : rows(entity)) {
            if (pk != 0L && Values.toLong(bill.getPkValue()) == pk) {
                return bill.copy();
            }
        }
        return null;
    }

    /** Gives ids to the bills and their entry rows that lack one, and stores copies of them. */
    public static synchronized void save(DynamicObject[] toSave) {
        for (DynamicObject bill : toSave) {
            assignIds(bill);
            List<DynamicObject> list = bills.computeIfAbsent(bill.getDataEntityType().getName(), k -> new ArrayList<>());
            DynamicObject copy = bill.copy();
            int at = list.indexOf(copy);
            if (at >= 0) {
                list.set(at, copy);
            } else {
                list.add(copy);
            }
        }
    }

    /** Gives Long ids to the object and its entry rows at any depth that lack one. */
    public static void assignIds(DynamicObject row) {
        if (Values.toLong(row.getProperties().get("id")) == 0L) {
            row.set("id", newId());
        }
        for (Object v : row.getProperties().values()) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject child : (DynamicObjectCollection) v) {
                    assignIds(child);
                }
            }
        }
    }

    public static synchronized void delete(String entity, Collection<?> pks) {
        Set<Long> gone = new HashSet<>();
        for (Object pk : pks) {
            gone.add(Values.toLong(pk));
        }
        rows(entity).removeIf(bill -> gone.contains(Values.toLong(bill.getPkValue())));
    }

    public static synchronized Object snapshot() {
        Map<String, List<DynamicObject>> copy = new LinkedHashMap<>();
        for (Map.Entry<String, List<DynamicObject>> e : bills.entrySet()) {
            List<DynamicObject> list = new ArrayList<>();
            for (DynamicObject bill : e.getValue()) {
                list.add(bill.copy());
            }
            copy.put(e.getKey(), list);
        }
        return copy;
    }

    @SuppressWarnings("unchecked")
    public static synchronized void restore(Object snapshot) {
        bills = (Map<String, List<DynamicObject>>) snapshot;
    }

    public static synchronized void clear() {
        bills = new LinkedHashMap<>();
    }
}
