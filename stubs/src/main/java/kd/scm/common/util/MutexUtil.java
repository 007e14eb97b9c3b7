// Stand-in for the supply-chain library's network lock: one lock a record and operation, held until released.
package kd.scm.common.util;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class MutexUtil {
    private static final Set<String> HELD = ConcurrentHashMap.newKeySet();

    /** Takes the lock; false when it is already held. */
    public static boolean request(String id, String entityNumber, String operationKey) {
        return HELD.add(entityNumber + "|" + id + "|" + operationKey);
    }

    public static boolean release(String id, String entityNumber, String operationKey) {
        return HELD.remove(entityNumber + "|" + id + "|" + operationKey);
    }
}
