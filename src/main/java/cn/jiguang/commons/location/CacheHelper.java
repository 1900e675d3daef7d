package cn.jiguang.commons.location;

import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentMap;

final class CacheHelper {
    private CacheHelper() {
    }

    /**
     * The value of key, or the callable's result put in when absent; when two callers race, both
     * get the one value the map kept.
     */
    @SuppressWarnings("unchecked")
    static <K, V> V get(ConcurrentMap<K, V> map, K key, Callable callable) {
        V value = map.get(key);
        if (value != null) return value;
        try {
            V created = (V) callable.call();
            V previous = map.putIfAbsent(key, created);
            return previous != null ? previous : created;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
