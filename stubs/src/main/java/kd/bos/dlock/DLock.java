// Stand-in for the host platform's distributed lock: an in-process lock by key that is held by at most one holder.
package kd.bos.dlock;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DLock {
    private static final Set<String> HELD = ConcurrentHashMap.newKeySet();
    private final String key;
    private boolean locked;

    private DLock(String key) {
        this.key = key;
    }

    public static DLock create(String key) {
        return new DLock(key);
    }

    /** Takes the key without waiting; false when it is already held, by this process or another DLock. */
    public synchronized boolean tryLock() {
        if (!locked) {
            locked = HELD.add(key);
        }
        return locked;
    }

    public synchronized void unlock() {
        if (locked) {
            HELD.remove(key);
            locked = false;
        }
    }
}
