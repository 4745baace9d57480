// Plain stand-in of the host platform's log factory: commons-logging underneath.
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        return new Log(org.apache.commons.logging.LogFactory.getLog(type));
    }

    public static Log getLog(String name) {
        return new Log(org.apache.commons.logging.LogFactory.getLog(name));
    }
}
