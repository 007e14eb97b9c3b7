// Stand-in for the platform's distributed cache: values in memory, each kept for its time to live.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DistributeSessionlessCache {
    private final Map<String, Object[]> values = new ConcurrentHashMap<>();

    /** The value, or null once its time to live has passed. */
    public Object get(String key) {
        Object[] v = values.get(key);
        return v == null || (Long) v[1] < System.currentTimeMillis() ? null : v[0];
    }

    public void put(String key, String value, int timeToLiveSeconds) {
        values.put(key, new Object[] {value, System.currentTimeMillis() + timeToLiveSeconds * 1000L});
    }
}
