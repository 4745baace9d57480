// Replacement of the master-data app's MmcLockHelper: creates, tries and releases the host's locks by key.
package kd.bd.mpdm.common.utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dlock.DLock;

public class MmcLockHelper {
    public static Map<String, DLock> createDLocks(Set<String> keys, boolean withDesc) {
        Map<String, DLock> locks = new HashMap<>(keys.size());
        for (String key : keys) {
            locks.put(key, DLock.create(key));
        }
        return locks;
    }

    /** The locks obtained within the wait (milliseconds each), by key. */
    public static Map<String, DLock> tryDLocks(Map<String, DLock> locks, long wait) {
        Map<String, DLock> got = new HashMap<>(locks.size());
        for (Map.Entry<String, DLock> e : locks.entrySet()) {
            if (e.getValue().tryLock(wait)) {
                got.put(e.getKey(), e.getValue());
            }
        }
        return got;
    }

    public static void unDLocks(List<DLock> locks) {
        for (DLock lock : locks) {
            lock.unlock();
        }
    }
}
