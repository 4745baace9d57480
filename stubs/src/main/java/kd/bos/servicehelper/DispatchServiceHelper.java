// Plain stand-in of the host platform's service dispatch: calls the class bound to cloud.app.service (this
// app's in plugins.properties as service.<cloud>.<app>.<service>, other apps' in the table below) by method name.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.standin.Settings;

public class DispatchServiceHelper {
    private static final Map<String, String> OTHER_APPS = new HashMap<>();

    static {
        OTHER_APPS.put("bd.mpdm.IMftOrderService", "kd.bd.mpdm.mservice.MftOrderService");
        OTHER_APPS.put("scmc.im.MdcBackFlushUpdateBFStatusService", "kd.scmc.im.mservice.MdcBackFlushUpdateBFStatusService");
    }

    public static Object invokeBizService(String cloud, String app, String service, String method, Object... args) {
        String key = cloud + "." + app + "." + service;
        String cls = Settings.get("service." + key);
        if (cls == null) {
            cls = OTHER_APPS.get(key);
        }
        if (cls == null) {
            throw new KDBizException("No service bound as " + key + ".");
        }
        Object target = Settings.newInstance(cls);
        Object[] a = args == null ? new Object[0] : args;
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(method) && accepts(m.getParameterTypes(), a)) {
                try {
                    m.setAccessible(true);
                    return m.invoke(target, a);
                } catch (InvocationTargetException e) {
                    Throwable cause = e.getCause();
                    if (cause instanceof RuntimeException) {
                        throw (RuntimeException) cause;
                    }
                    throw new KDException(cause, new ErrorCode(key, String.valueOf(cause)));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new KDBizException("No method " + method + " taking " + a.length + " arguments on " + cls + ".");
    }

    private static boolean accepts(Class<?>[] types, Object[] args) {
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            if (args[i] == null ? types[i].isPrimitive() : !types[i].isPrimitive() && !types[i].isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }
}
