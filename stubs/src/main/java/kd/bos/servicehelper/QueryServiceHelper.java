// Plain stand-in of the host platform's query service: plain rows from the in-memory store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Paths;
import kd.bos.standin.Store;
import kd.bos.standin.Values;

public class QueryServiceHelper {
    /**
     * One row per entry row when a selected or filtered field names an entry, else one per bill; a field
     * ending on a reference gives its id; "a.b AS c", "a.b as c" and "a.b c" rename.
     */
    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy) {
        List<String[]> columns = new ArrayList<>();
        List<String> paths = new ArrayList<>(QFilter.fieldsOf(filters));
        for (String field : selectFields.split(",")) {
            if (!field.trim().isEmpty()) {
                String[] parts = field.trim().split("(?i)\\s+as\\s+|\\s+");
                columns.add(new String[]{parts[0], parts.length > 1 ? parts[1] : parts[0]});
                paths.add(parts[0]);
            }
        }
        List<Row> rows = new ArrayList<>();
        for (DynamicObject bill : Store.rows(entity)) {
            for (Paths.Ctx ctx : Paths.expand(bill, paths)) {
                if (QFilter.testAll(filters, ctx)) {
                    Map<String, Object> values = new LinkedHashMap<>();
                    for (String[] column : columns) {
                        values.put(column[1], Values.plain(Paths.resolve(ctx, column[0])));
                    }
                    rows.add(new Row(values));
                }
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            for (String[] order : reversedOrder(orderBy)) {
                Comparator<Row> c = (a, b) -> Values.compare(a.get(order[0]), b.get(order[0]));
                rows.sort(order.length > 1 && "desc".equalsIgnoreCase(order[1]) ? c.reversed() : c);
            }
        }
        return new DataSet(rows);
    }

    private static List<String[]> reversedOrder(String orderBy) {
        List<String[]> orders = new ArrayList<>();
        for (String part : orderBy.split(",")) {
            orders.add(0, part.trim().split("\\s+"));
        }
        return orders;
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return Store.load(entity, filters).length > 0;
    }
}
