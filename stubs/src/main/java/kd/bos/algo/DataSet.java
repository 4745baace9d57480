// Plain stand-in of the host platform's query result set: rows in memory, read once, with copy, select,
// where and inner join.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.standin.Values;

public class DataSet implements Iterable<Row>, AutoCloseable {
    private static final Pattern CONDITION = Pattern.compile("\\s*([\\w.]+)\\s*(<=|>=|!=|<>|=|<|>)\\s*'?([^']*?)'?\\s*");
    private final List<Row> rows;
    private int next;

    public DataSet(List<Row> rows) {
        this.rows = rows;
    }

    public boolean hasNext() {
        return next < rows.size();
    }

    public Row next() {
        return rows.get(next++);
    }

    @Override
    public Iterator<Row> iterator() {
        return new Iterator<Row>() {
            @Override
            public boolean hasNext() {
                return DataSet.this.hasNext();
            }

            @Override
            public Row next() {
                return DataSet.this.next();
            }
        };
    }

    private List<Row> remaining() {
        List<Row> rest = new ArrayList<>(rows.subList(next, rows.size()));
        next = rows.size();
        return rest;
    }

    /** The remaining rows as a new set; this one is left as it was. */
    public DataSet copy() {
        return new DataSet(new ArrayList<>(rows.subList(next, rows.size())));
    }

    public DataSet select(String fields) {
        return select(fields.split(","));
    }

    /** Keeps the named columns, each optionally renamed with "name as alias". */
    public DataSet select(String[] fields) {
        List<Row> result = new ArrayList<>();
        for (Row row : remaining()) {
            result.add(pick(fields, row, null));
        }
        return new DataSet(result);
    }

    private static Row pick(String[] fields, Row left, Row right) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (String field : fields) {
            String[] parts = field.trim().split("(?i)\\s+as\\s+|\\s+");
            String name = parts[0];
            String alias = parts.length > 1 ? parts[1] : name;
            values.put(alias, left.values().containsKey(name) || right == null ? left.get(name) : right.get(name));
        }
        return new Row(values);
    }

    /** Keeps the rows matching a simple condition such as "isprocedure=true" or "qty > 0". */
    public DataSet where(String condition) {
        Matcher m = CONDITION.matcher(condition);
        // Only a single field-operator-value comparison is matched here, and anything else, such
        // as two conditions joined with and/or, throws; the platform's DataSet accepts such
        // compound filter expressions.
        if (!m.matches()) {
            throw new IllegalArgumentException("unsupported condition " + condition);
        }
        List<Row> result = new ArrayList<>();
        for (Row row : remaining()) {
            int c = Values.compare(row.get(m.group(1)), literal(m.group(3)));
            String op = m.group(2);
            if ("=".equals(op) ? c == 0 : "<".equals(op) ? c < 0 : ">".equals(op) ? c > 0
                    : "<=".equals(op) ? c <= 0 : ">=".equals(op) ? c >= 0 : c != 0) {
                result.add(row);
            }
        }
        return new DataSet(result);
    }

    private static Object literal(String text) {
        if ("true".equalsIgnoreCase(text) || "false".equalsIgnoreCase(text)) {
            return Boolean.valueOf(text);
        }
        return text.matches("-?\\d+(\\.\\d+)?") ? new java.math.BigDecimal(text) : text;
    }

    public JoinDataSet join(DataSet other) {
        return new JoinDataSet(this, other);
    }

    /**
     * Empty in this stub, whereas the platform's DataSet releases its underlying query resources
     * on close.
     */
    @Override
    public void close() {
    }

    /** An inner join being built: select the columns, then the key pairs, then finish. */
    public static class JoinDataSet {
        private final DataSet left;
        private final DataSet right;
        private String[] fields = new String[0];
        private final List<String[]> keys = new ArrayList<>();

        JoinDataSet(DataSet left, DataSet right) {
            this.left = left;
            this.right = right;
        }

        public JoinDataSet select(String[] fields) {
            this.fields = fields;
            return this;
        }

        public JoinDataSet select(String[] leftFields, String[] rightFields) {
            List<String> all = new ArrayList<>();
            java.util.Collections.addAll(all, leftFields);
            java.util.Collections.addAll(all, rightFields);
            return select(all.toArray(new String[0]));
        }

        public JoinDataSet on(String leftField, String rightField) {
            keys.add(new String[]{leftField, rightField});
            return this;
        }

        public DataSet finish() {
            List<Row> rightRows = right.remaining();
            List<Row> result = new ArrayList<>();
            for (Row l : left.remaining()) {
                for (Row r : rightRows) {
                    boolean match = true;
                    for (String[] key : keys) {
                        match &= l.get(key[0]) != null && Values.compare(l.get(key[0]), r.get(key[1])) == 0;
                    }
                    if (match) {
                        result.add(pick(fields, l, r));
                    }
                }
            }
            return new DataSet(result);
        }
    }
}
