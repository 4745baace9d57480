// Replacement of the master-data app's PomDyObjUtil: the id of a reference, row or plain id value.
package kd.bd.mpdm.common.mftorder.utils;

import kd.bos.dataentity.entity.DynamicObject;

public class PomDyObjUtil {

    /** 引用对象取其id，数值或文本按id读取；空为0 */
    public static Long getDyObjId(Object obj) {
        if (obj instanceof DynamicObject) {
            obj = ((DynamicObject) obj).getPkValue();
        }
        if (obj instanceof Number) {
            return ((Number) obj).longValue();
        }
        return obj == null || obj.toString().trim().isEmpty() ? 0L : Long.valueOf(obj.toString().trim());
    }
}
