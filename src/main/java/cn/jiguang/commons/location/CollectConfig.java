package cn.jiguang.commons.location;

import org.json.JSONObject;

/**
 * One id's entry of the shipped collect config (collect_config.json).
 */
public final class CollectConfig {
    private final int configId;
    private final int frequencyMillis;
    private final long frequencyLimit;
    private final long countLimit;
    private final int foregroundFlag;
    private final long rppInterval;
    private final long coldDelay;

    CollectConfig(int configId, JSONObject json) {
        this.configId = configId;
        this.frequencyMillis = json.optInt("freq");
        this.frequencyLimit = json.optLong("freq_limit");
        this.countLimit = json.optLong("count_limit");
        this.foregroundFlag = json.optInt("fg");
        this.rppInterval = json.optLong("rpp");
        this.coldDelay = json.optLong("cold_delay");
    }

    public int getConfigId() {
        return configId;
    }

    /**
     * 0 = no limit, -1 = once per process, positive = minimum gap in ms.
     */
    public int getFrequencyMillis() {
        return frequencyMillis;
    }

    /**
     * Minimum gap in ms between two collections of a topic; 0 = one day.
     */
    public long getFrequencyLimit() {
        return frequencyLimit;
    }

    /**
     * Maximum number of allowed checks per process; 0 = unlimited.
     */
    public long getCountLimit() {
        return countLimit;
    }

    /**
     * 0 = foreground only, otherwise background too.
     */
    public int getForegroundFlag() {
        return foregroundFlag;
    }

    /**
     * Time in ms after register during which the id is not collected; 0 = none.
     */
    public long getRppInterval() {
        return rppInterval;
    }

    /**
     * Delay in ms before the first collection of a topic.
     */
    public long getColdDelay() {
        return coldDelay;
    }
}
