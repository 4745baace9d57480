// Stand-in machinery: the value conversions that DynamicObject and Row getters share.
package kd.bos.standin;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

public class Values {
    /** A reference reads as its id where a plain value is asked for. */
    public static Object plain(Object v) {
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    public static long toLong(Object v) {
        v = plain(v);
        if (v == null) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? 0L : new BigDecimal(s).longValue();
    }

    public static BigDecimal toBigDecimal(Object v) {
        v = plain(v);
        if (v == null) {
            return BigDecimal.ZERO;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Double || v instanceof Float) {
            return BigDecimal.valueOf(((Number) v).doubleValue());
        }
        if (v instanceof Number) {
            return BigDecimal.valueOf(((Number) v).longValue());
        }
        String s = v.toString().trim();
        return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
    }

    public static boolean toBoolean(Object v) {
        v = plain(v);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return v != null && ("1".equals(v.toString().trim()) || "true".equalsIgnoreCase(v.toString().trim()));
    }

    public static String toStr(Object v) {
        v = plain(v);
        if (v instanceof Date) {
            return format((Date) v);
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        return v == null ? null : v.toString();
    }

    public static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        return parseDate(v.toString());
    }

    /** Parses yyyy-MM-dd[ HH:mm:ss]; null when the text is no such date. */
    public static Date parseDate(String s) {
        if (s == null || !s.matches("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?")) {
            return null;
        }
        try {
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            return null;
        }
    }

    public static String format(Date d) {
        String s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d);
        return s.endsWith(" 00:00:00") ? s.substring(0, 10) : s;
    }

    /** A missing value reads as false or 0 beside a flag or a number. */
    private static Object missing(Object other) {
        return other instanceof Boolean ? Boolean.FALSE : other instanceof Number ? (Object) 0L : null;
    }

    /** Compares numbers by value, flags as flags, dates as dates, others as text; nulls first. */
    public static int compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        a = a == null ? missing(b) : a;
        b = b == null ? missing(a) : b;
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(toBoolean(a), toBoolean(b));
        }
        if (a instanceof Date || b instanceof Date) {
            Date da = toDate(a);
            Date db = toDate(b);
            return da == null || db == null ? a.toString().compareTo(b.toString()) : da.compareTo(db);
        }
        if (a instanceof Number || b instanceof Number) {
            try {
                return toBigDecimal(a).compareTo(toBigDecimal(b));
            } catch (NumberFormatException e) {
                return a.toString().compareTo(b.toString());
            }
        }
        return a.toString().compareTo(b.toString());
    }
}
