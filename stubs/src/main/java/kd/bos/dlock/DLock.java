// Plain stand-in of the host platform's distributed lock: an in-process lock per key.
package kd.bos.dlock;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class DLock implements AutoCloseable {
    private static final ConcurrentHashMap<String, ReentrantLock> LOCKS = new ConcurrentHashMap<>();
    private final String key;
    private final ReentrantLock lock;

    private DLock(String key) {
        this.key = key;
        this.lock = LOCKS.computeIfAbsent(key, k -> new ReentrantLock());
    }

    public static DLock create(String key) {
        return new DLock(key);
    }

    public static DLock create(String key, String description) {
        return new DLock(key);
    }

    public String getKey() {
        return key;
    }

    public void lock() {
        lock.lock();
    }

    /** Waits up to the given milliseconds. */
    public boolean tryLock(long waitMillis) {
        try {
            return lock.tryLock(waitMillis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    public boolean tryLock() {
        return lock.tryLock();
    }

    /** Releases the lock if this thread holds it; otherwise nothing. */
    public void unlock() {
        if (lock.isHeldByCurrentThread()) {
            lock.unlock();
        }
    }

    @Override
    public void close() {
        unlock();
    }
}
