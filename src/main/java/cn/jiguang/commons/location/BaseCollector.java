package cn.jiguang.commons.location;

/**
 * Base of the topic collectors: the last collect time of each topic, kept in CollectTimeStore.
 */
public abstract class BaseCollector {
    private static final String KEY_PREFIX = "collect_time_";

    /**
     * @return the last collect time of the topic in ms, 0 = never
     */
    public static long getLastCollectTime(String topic) {
        return CollectTimeStore.getInstance().getLong(KEY_PREFIX + topic, 0L);
    }

    public static void setLastCollectTime(String topic, long time) {
        CollectTimeStore.getInstance().putLong(KEY_PREFIX + topic, time);
    }
}
