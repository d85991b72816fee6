// Stand-in for the host platform's local memory cache: a map whose entries expire after the timeout (seconds) when one is set.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LocalMemoryCache {

    private final long timeoutMillis;
    private final Map<String, Object[]> map = new ConcurrentHashMap<>();

    LocalMemoryCache(CacheConfigInfo info) {
        this.timeoutMillis = info == null ? 0 : info.getTimeout() * 1000L;
    }

    public Object get(String key) {
        Object[] e = map.get(key);
        if (e == null) {
            return null;
        }
        if (timeoutMillis > 0 && System.currentTimeMillis() > (Long) e[1]) {
            map.remove(key, e);
            return null;
        }
        return e[0];
    }

    public void put(String key, Object value) {
        long expireAt = timeoutMillis > 0 ? System.currentTimeMillis() + timeoutMillis : Long.MAX_VALUE;
        map.put(key, new Object[]{value, expireAt});
    }

    public boolean contains(String key) {
        return get(key) != null;
    }
}
