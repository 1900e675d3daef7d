package cn.jiguang.commons.location;

import cn.jiguang.log.Logger;
import cn.jiguang.base.ExceptionLogger;

/**
 * 策略
 */
public final class DataCollectionStrategy {
    private static final String TAG = "DataCollectionStrategy";

    /**
     * fetch
     */
    public Object fetch(int scd, boolean cmd, Object... params) {
        try {
            // Init runs on every fetch, before the command check.
            StrategyInit.init();
            Logger.info(TAG, "ds:" + scd + ",cmd=" + cmd);

            // Command mode skips the block flag and the cache strategies and always reads the
            // source.
            if (cmd) {
                Logger.info(TAG, "ds:" + scd + ",direct");
                return DataSource.getInstance().fetch(scd, cmd, params);
            }

            // The block is enabled by default. It applies only when init_state is 3.
            boolean blocked = CollectTimeStore.getInstance().getBoolean("init_state_block_enable", true)
                    && CollectTimeStore.getInstance().getInt("init_state", -1) == 3;
            if (blocked) {
                Logger.info(TAG, "ds:" + scd + ",blocked,aux");
                return null;
            }

            int strategy = CollectTables.getStrategy(scd);
            Logger.info(TAG, "ds:" + scd + ",s=" + strategy);

            switch (strategy) {
                case 1:
                    return fetchFromCache(scd, cmd, params);

                case 2:
                    // Strategy 2 order is stored, then snapshot, then source. The validity check
                    // is the generic one, without the 1900 string rule.
                    Object diskData = DataBus.getInstance().getStored(scd);
                    if (DataValidator.isValid(diskData)) {
                        return diskData;
                    }

                    Object snapData = DataBus.getInstance().getSnapshot(scd);
                    if (DataValidator.isValid(snapData)) {
                        return snapData;
                    }
                    return fetchFromSource(scd, cmd, params);

                case 3:
                    return fetchWithMemFallback(scd, cmd, params);

                // Strategies 3 and 4 behave the same: source first, memory entry second.
                case 4:
                    return fetchWithMemFallback(scd, cmd, params);

                default:
                    Logger.debug(TAG, "ds:" + scd + ",unknown s=" + strategy);
                    // Unknown strategies fall back to the cache-first path.
                    return fetchFromCache(scd, cmd, params);
            }
        } catch (Throwable e) {
            ExceptionLogger.log(e, MessageBuilder.build("ds:", scd, ",err="), TAG);
            return null;
        }
    }

    /**
     * isValidValue
     */
    private static boolean isValidValue(int scd, Object data) {
        // Id 1900 string values go through the string validator. Everything else uses the generic
        // check.
        if (scd == 1900 && data instanceof String) {
            return StringValidator.isValid((String) data);
        }
        return DataValidator.isValid(data);
    }

    /**
     * fetchFromCache
     */
    private Object fetchFromCache(int scd, boolean cmd, Object... params) {
        Object memData = DataBus.getInstance().getStored(scd);
        if (isValidValue(scd, memData)) {
            return memData;
        }

        Object diskData = DataBus.getInstance().getBackup(scd);
        if (isValidValue(scd, diskData)) {
            return diskData;
        }

        return fetchFromSource(scd, cmd, params);
    }

    /**
     * fetchWithMemFallback
     */
    private Object fetchWithMemFallback(int scd, boolean cmd, Object... params) {
        Object data = fetchFromSource(scd, cmd, params);
        if (DataValidator.isValid(data)) {
            return data;
        }

        ControlState entry = DataBus.getInstance().getEntry(scd);
        if (entry != null) {
            Object cached = entry.getCachedValue();
            if (DataValidator.isValid(cached)) {
                Logger.info(TAG, "ds:" + scd + ",fallback=mem");
                return cached;
            }
            Logger.info(TAG, "ds:" + scd + ",cache_invalid");
        } else {
            Logger.info(TAG, "ds:" + scd + ",no_cache");
        }

        // null means the source value was invalid and no valid cached value exists.
        return null;
    }

    private static Object fetchFromSource(int scd, boolean cmd, Object... params) {
        return DataSource.getInstance().fetch(scd, cmd, params);
    }
}
