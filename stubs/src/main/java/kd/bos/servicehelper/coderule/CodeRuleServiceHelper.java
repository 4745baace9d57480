// Plain stand-in of the host platform's code rules: `coderule.<entity> = prefix` in plugins.properties;
// a number is the prefix and a running counter (4 digits), skipping billnos already stored.
package kd.bos.servicehelper.coderule;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Settings;
import kd.bos.standin.Store;

public class CodeRuleServiceHelper {
    private static final Map<String, Integer> COUNTERS = new HashMap<>();

    public static boolean isExist(String entity, DynamicObject bill, String orgId) {
        return Settings.get("coderule." + entity) != null;
    }

    /** The next number of the entity's rule, null without a rule. */
    public static synchronized String getNumber(String entity, DynamicObject bill, String orgId) {
        String prefix = Settings.get("coderule." + entity);
        if (prefix == null) {
            return null;
        }
        while (true) {
            int n = COUNTERS.merge(entity, 1, Integer::sum);
            String number = prefix + String.format("%04d", n);
            if (Store.rows(entity).stream().noneMatch(b -> number.equals(b.getString("billno")))) {
                return number;
            }
        }
    }
}
