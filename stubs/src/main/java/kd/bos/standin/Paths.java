// Stand-in machinery: field paths over a bill's rows (header, entry, sub-entry), as queries, filters and
// conversion field maps name them.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class Paths {
    /** A chain of rows from the bill down to an entry or sub-entry row. */
    public static class Ctx {
        private final Ctx parent;
        private final String key;
        private final DynamicObject row;

        private Ctx(Ctx parent, String key, DynamicObject row) {
            this.parent = parent;
            this.key = key;
            this.row = row;
        }

        public static Ctx of(String key, DynamicObject row) {
            return new Ctx(null, key, row);
        }

        public Ctx child(String key, DynamicObject row) {
            return new Ctx(this, key, row);
        }

        public DynamicObject row() {
            return row;
        }

        public String key() {
            return key;
        }

        public DynamicObject bill() {
            return parent == null ? row : parent.bill();
        }

        /** True when this row or one above it is among the picks, written "key#id". */
        public boolean pickedBy(Set<String> picks) {
            return picks.contains(key + "#" + row.getPkValue()) || parent != null && parent.pickedBy(picks);
        }

        /** The row of the level with this key, or null. */
        public DynamicObject level(String levelKey) {
            if (parent != null && levelKey.equals(key)) {
                return row;
            }
            return parent == null ? null : parent.level(levelKey);
        }
    }

    /** Reads a path on the chain: a first part naming an entry level reads that row, else the header. */
    public static Object resolve(Ctx ctx, String path) {
        path = path.trim();
        int dot = path.indexOf('.');
        String first = dot < 0 ? path : path.substring(0, dot);
        DynamicObject row = ctx.level(first);
        if (row != null) {
            return dot < 0 ? row : row.get(path.substring(dot + 1));
        }
        return ctx.bill().get(path);
    }

    public static Object idOf(Object value) {
        return Values.plain(value);
    }

    /** One chain per row of the deepest entry level that the paths name, else one for the bill. */
    public static List<Ctx> expand(DynamicObject bill, Collection<String> paths) {
        Ctx top = Ctx.of(bill.getDataEntityType().getName(), bill);
        List<Ctx> best = Collections.singletonList(top);
        int bestDepth = 0;
        for (String path : paths) {
            String first = path.trim().split("\\.")[0];
            List<Ctx> found = new ArrayList<>();
            int depth = find(top, first, 1, found);
            if (depth > bestDepth) {
                best = found;
                bestDepth = depth;
            }
        }
        return best;
    }

    /** Collects the chains of rows of the entry named key at any depth; returns that depth, 0 when absent. */
    public static int find(Ctx ctx, String key, int depth, List<Ctx> found) {
        int result = 0;
        for (Map.Entry<String, Object> e : ctx.row().getProperties().entrySet()) {
            if (!(e.getValue() instanceof DynamicObjectCollection)) {
                continue;
            }
            for (DynamicObject row : (DynamicObjectCollection) e.getValue()) {
                Ctx child = ctx.child(e.getKey(), row);
                if (e.getKey().equals(key)) {
                    found.add(child);
                    result = depth;
                } else {
                    result = Math.max(result, find(child, key, depth + 1, found));
                }
            }
            if (e.getKey().equals(key)) {
                result = depth;
            }
        }
        return result;
    }
}
