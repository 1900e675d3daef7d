/*
 * Holds one value in volatile fields: get() reads it without locking, while set() replaces it
 * under a lock, clears the pending file stamp and records the write time from
 * SystemClock.elapsedRealtime(), which wall-clock changes do not move.
 */
package cn.jiguang.identity;

import android.os.SystemClock;

/**
 * 值缓存，记录最近一次写入的时间。
 */
public final class CachedValue<T> {

    public interface ValueLoader<T> {
    }

    private final ProbeRecordFile file;
    private final ValueLoader<T> loader;
    private final Object lock = new Object();

    private volatile T value;
    /**
     * MIN_VALUE until the first set().
     */
    private volatile long updatedAt = Long.MIN_VALUE;

    private volatile ProbeRecordFile.ProbeFileStamp pending;

    public CachedValue(ProbeRecordFile file, ValueLoader<T> loader) {
        this.file = file;
        this.loader = loader;
    }

    /**
     * 获取缓存值
     */
    public T get() {
        return value;
    }

    /**
     * 写缓存
     *
     * @param value 最新值
     */
    public void set(T value) {
        synchronized (lock) {
            this.value = value;
            this.pending = null;
            this.updatedAt = SystemClock.elapsedRealtime();
        }
    }
}
