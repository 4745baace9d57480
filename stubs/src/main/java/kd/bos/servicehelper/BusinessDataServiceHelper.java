// Plain stand-in of the host platform's data loading service: whole bills (copies) from the in-memory store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

public class BusinessDataServiceHelper {
    /**
     * selectProperties is ignored and the whole stored bill comes back, unlike the platform
     * service, which loads only the listed properties.
     */
    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters) {
        return Store.load(entity, filters);
    }

    public static DynamicObject[] load(Object[] pks, IDataEntityType type) {
        List<DynamicObject> result = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject bill = Store.loadById(type.getName(), pk);
            if (bill != null) {
                result.add(bill);
            }
        }
        return result.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return Store.loadById(entity, pk);
    }

    public static DynamicObject loadSingle(Object pk, String entity, String selectProperties) {
        return Store.loadById(entity, pk);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String selectProperties, QFilter[] filters) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        for (DynamicObject bill : Store.load(entity, filters)) {
            result.put(bill.getPkValue(), bill);
        }
        return result;
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return pk == null ? null : Store.loadById(entity, pk);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity, String selectProperties) {
        return loadSingleFromCache(pk, entity);
    }

    /** References are held whole in the stand-in's data, so there is nothing to fill. */
    public static void loadRefence(Object[] dataEntities, IDataEntityType type) {
    }
}
