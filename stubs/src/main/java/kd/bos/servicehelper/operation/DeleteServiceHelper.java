// Plain stand-in of the host platform's direct delete service: removes matching bills from the store.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

public class DeleteServiceHelper {
    public static int delete(String entity, QFilter[] filters) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject bill : Store.load(entity, filters)) {
            ids.add(bill.getPkValue());
        }
        Store.delete(entity, ids);
        return ids.size();
    }
}
