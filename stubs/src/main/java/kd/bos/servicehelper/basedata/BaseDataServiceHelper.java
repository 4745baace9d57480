// Plain stand-in of the host platform's base-data service, read from store entities:
//   bd_measureunitconv {material (optional), srcunit, desunit, numerator, denominator}:
//       qty in desunit = qty in srcunit * numerator / denominator; rows for the material win over rows without one;
//       a row in the other direction is used inverted; the same unit is 1:1.
//   any base-data entity {createorg, useorg}: usable in an org when either is that org, or when it has neither.
package kd.bos.servicehelper.basedata;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;
import kd.bos.standin.Values;

public class BaseDataServiceHelper {
    /** A bd_measureunitconv row (numerator, denominator) from srcUnitId to destUnitId, or null. */
    public static DynamicObject getMUConv(Long materialId, Long srcUnitId, Long destUnitId) {
        long src = Values.toLong(srcUnitId);
        long dest = Values.toLong(destUnitId);
        if (src == dest) {
            return conv(BigDecimal.ONE, BigDecimal.ONE);
        }
        DynamicObject general = null;
        for (DynamicObject row : Store.rows("bd_measureunitconv")) {
            long rowSrc = Values.toLong(row.get("srcunit"));
            long rowDest = Values.toLong(row.get("desunit"));
            DynamicObject found = null;
            if (rowSrc == src && rowDest == dest) {
                found = conv(row.getBigDecimal("numerator"), row.getBigDecimal("denominator"));
            } else if (rowSrc == dest && rowDest == src) {
                found = conv(row.getBigDecimal("denominator"), row.getBigDecimal("numerator"));
            }
            if (found == null) {
                continue;
            }
            long material = Values.toLong(row.get("material"));
            if (material != 0L && material == Values.toLong(materialId)) {
                return found;
            }
            if (material == 0L && general == null) {
                general = found;
            }
        }
        return general;
    }

    private static DynamicObject conv(BigDecimal numerator, BigDecimal denominator) {
        DynamicObject conv = new DynamicObject("bd_measureunitconv");
        conv.set("numerator", numerator);
        conv.set("denominator", denominator);
        return conv;
    }

    /** "id in" the rows of the entity usable in the org (see the top); null (no limit) without an org. */
    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        if (orgId == null) {
            return null;
        }
        Set<Object> ids = new HashSet<>();
        for (DynamicObject row : Store.rows(entity)) {
            long create = Values.toLong(row.get("createorg"));
            long use = Values.toLong(row.get("useorg"));
            if (create == orgId || use == orgId || (create == 0L && use == 0L)) {
                ids.add(row.getPkValue());
            }
        }
        return new QFilter("id", "in", ids);
    }
}
