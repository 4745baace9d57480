// Plain stand-in of the host platform's direct save service: stores bills without running an operation.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Store;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] dataEntities) {
        Store.save(dataEntities);
        return dataEntities;
    }

    public static void update(DynamicObject[] dataEntities) {
        Store.save(dataEntities);
    }
}
