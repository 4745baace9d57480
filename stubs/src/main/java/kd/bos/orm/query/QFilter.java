// Plain stand-in of the host platform's query filter: a condition on a field path, joined with and/or.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import kd.bos.standin.Paths;
import kd.bos.standin.Values;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final boolean valueIsField;
    private final List<Object[]> nested = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this(property, cp, value, false);
    }

    public QFilter(String property, String cp, Object value, boolean valueIsField) {
        this.property = property.trim();
        this.cp = cp.trim().toLowerCase();
        this.value = value;
        this.valueIsField = valueIsField;
    }

    public QFilter and(QFilter filter) {
        nested.add(new Object[]{"and", filter});
        return this;
    }

    public QFilter or(QFilter filter) {
        nested.add(new Object[]{"or", filter});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** The field paths this filter names, to pick the rows it is tested on. */
    public List<String> fields() {
        List<String> fields = new ArrayList<>();
        fields.add(property);
        if (valueIsField) {
            fields.add(value.toString());
        }
        for (Object[] n : nested) {
            fields.addAll(((QFilter) n[1]).fields());
        }
        return fields;
    }

    /** Tests the filter on one row chain, folding and/or from left to right. */
    public boolean test(Paths.Ctx ctx) {
        boolean result = testSelf(ctx);
        for (Object[] n : nested) {
            boolean other = ((QFilter) n[1]).test(ctx);
            result = "and".equals(n[0]) ? result && other : result || other;
        }
        return result;
    }

    private boolean testSelf(Paths.Ctx ctx) {
        Object actual = Values.plain(Paths.resolve(ctx, property));
        Object expected = valueIsField ? Values.plain(Paths.resolve(ctx, value.toString())) : value;
        switch (cp) {
            case "in":
                return contains(expected, actual);
            case "not in":
                return !contains(expected, actual);
            case "=":
                return Values.compare(actual, expected) == 0;
            case "!=":
            case "<>":
                return Values.compare(actual, expected) != 0;
            case "<":
                return Values.compare(actual, expected) < 0;
            case ">":
                return Values.compare(actual, expected) > 0;
            case "<=":
                return Values.compare(actual, expected) <= 0;
            case ">=":
                return Values.compare(actual, expected) >= 0;
            default:
                throw new IllegalArgumentException("unknown comparison " + cp);
        }
    }

    private static boolean contains(Object values, Object actual) {
        Collection<?> list = values instanceof Collection ? (Collection<?>) values
                : values instanceof Object[] ? Arrays.asList((Object[]) values) : Arrays.asList(values);
        for (Object v : list) {
            if (Values.compare(actual, v) == 0) {
                return true;
            }
        }
        return false;
    }

    /** True when every filter holds on the chain. */
    public static boolean testAll(QFilter[] filters, Paths.Ctx ctx) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(ctx)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** The fields all filters name. */
    public static List<String> fieldsOf(QFilter[] filters) {
        List<String> fields = new ArrayList<>();
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    fields.addAll(f.fields());
                }
            }
        }
        return fields;
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + value + (nested.isEmpty() ? "" : " " + nested.size() + " more");
    }
}
