// Stand-in machinery: this app's bindings, read once from plugins.properties on the classpath.
package kd.bos.standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;

public class Settings {
    private static Properties props;

    private static synchronized Properties props() {
        if (props == null) {
            Properties p = new Properties();
            InputStream in = Settings.class.getClassLoader().getResourceAsStream("plugins.properties");
            if (in != null) {
                try (InputStreamReader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                    p.load(r);
                } catch (IOException e) {
                    throw new IllegalStateException("cannot read plugins.properties", e);
                }
            }
            props = p;
        }
        return props;
    }

    /** The trimmed value, null when absent. */
    public static String get(String key) {
        String v = props().getProperty(key);
        return v == null ? null : v.trim();
    }

    /** The comma-separated values, trimmed; empty when absent. */
    public static List<String> list(String key) {
        List<String> out = new ArrayList<>();
        String v = get(key);
        if (v != null) {
            for (String s : v.split(",")) {
                if (!s.trim().isEmpty()) {
                    out.add(s.trim());
                }
            }
        }
        return out;
    }

    /** A new instance of a bound class (public no-argument constructor). */
    public static Object newInstance(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | LinkageError e) {
            throw new IllegalStateException("cannot create bound class " + className + ": " + e, e);
        }
    }

    /** Sets or, with null, removes a binding, as a deployment would change it. */
    public static synchronized void set(String key, String value) {
        if (value == null) {
            props().remove(key);
        } else {
            props().setProperty(key, value);
        }
    }

    public static Set<String> keys() {
        return props().stringPropertyNames();
    }
}
