// Plain stand-in of the host platform's log: delegates to commons-logging.
package kd.bos.logging;

public class Log {
    private final org.apache.commons.logging.Log log;

    Log(org.apache.commons.logging.Log log) {
        this.log = log;
    }

    public void info(Object msg) {
        log.info(msg);
    }

    public void info(Object msg, Throwable t) {
        log.info(msg, t);
    }

    public void warn(Object msg) {
        log.warn(msg);
    }

    public void warn(Object msg, Throwable t) {
        log.warn(msg, t);
    }

    public void error(Object msg) {
        log.error(msg);
    }

    public void error(Object msg, Throwable t) {
        log.error(msg, t);
    }

    public void error(Throwable t) {
        log.error(t.getMessage(), t);
    }

    public void debug(Object msg) {
        log.debug(msg);
    }
}
