package cn.jiguang.commons.location;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import cn.jiguang.log.Logger;
import cn.jiguang.base.ExceptionLogger;

/**
 * 控制器
 */
public final class DataCollectionController {
    /**
     * Every check logs under this tag. Each deny in checkAllow and shouldCollectTopic also reports
     * a code: 3010 no config, 3011 in RPP, 3012 not foreground, 3013 frequency, 3014 count, 3015
     * allow, 3016 topic interval skip.
     */
    private static final String TAG = "DataCollectionController";

    /**
     * Starts as a copy of the default id list. Nothing shown in this class reads it.
     */
    private List<Integer> collectedIds = new ArrayList<>(CollectTables.defaultCollectedIds);
    /**
     * Tags that have already had their cold delay applied. It is a plain ArrayList, read and
     * written only by the synchronized calcTaskDelay.
     */
    private List<String> tags = new ArrayList<>();
    /**
     * Per-config frequency and count state, created lazily by getState and kept for the life of
     * the singleton.
     */
    private ConcurrentHashMap<Integer, ControlState> states = new ConcurrentHashMap<>();
    /**
     * Config ids that get the one-week minimum RPP interval. Filled only in the constructor.
     */
    private List<Integer> weeklyConfigIds = new ArrayList<>();

    /**
     * 通用检查入口
     *
     * @param scd 配置ID
     * @param cmd true=命令模式(直接允许), false=普通模式(完整检查)
     */
    private boolean checkAllow(int scd, boolean cmd) {
        // Any throwable counts as a deny, so a failing dependency never lets collection through.
        try {
            // Command mode skips every check below, including the count and frequency state
            // updates.
            if (cmd) {
                // 命令模式: 强制采集，不检查频控
                CollectReporter.getInstance().report(scd, 3009);
                return true;
            }

            // 普通模式: 完整检查
            // 1. 配置检查
            CollectConfig config = ConfigManager.getInstance().getConfig(scd);
            // A missing config means the id is disabled, not that it is unrestricted.
            if (config == null) {
                Logger.info(TAG, "scd:" + scd + " disabled");
                CollectReporter.getInstance().report(scd, 3010);
                return false;
            }

            // 2. RPP
            if (isInRpp(config)) {
                CollectReporter.getInstance().report(scd, 3011);
                return false;
            }

            // 3. 前台
            if (!checkForeground(config)) {
                Logger.info(TAG, "scd:" + scd + " not fg");
                CollectReporter.getInstance().report(scd, 3012);
                return false;
            }

            // 4. 频控
            if (!checkFrequency(scd, config)) {
                CollectReporter.getInstance().report(scd, 3013);
                return false;
            }

            // 5. 次数
            if (!checkCount(scd, config)) {
                CollectReporter.getInstance().report(scd, 3014);
                return false;
            }

            Logger.info(TAG, "scd:" + scd + ",allow");
            CollectReporter.getInstance().report(scd, 3015);
            return true;
        } catch (Throwable e) {
            ExceptionLogger.log(e, MessageBuilder.build("scd:", scd, ",svc err="), TAG);
            return false;
        }
    }

    /**
     * 计算任务延迟
     */
    public synchronized long calcTaskDelay(String tag, int scd, long delay) {
        // On any failure the caller's delay is returned unchanged, without the cold delay.
        try {
            CollectConfig config = ConfigManager.getInstance().getConfig(scd);
            if (config == null) {
                Logger.info(TAG, "tag:" + tag + " scd:" + scd + " no config, delay:" + (delay / 1000) + "s");
                return delay;
            }

            long coldDelay = config.getColdDelay();
            // 首次采集延迟
            if (tags.contains(tag)) {
                // 非首次，无额外延迟
                coldDelay = 0;
            } else {
                tags.add(tag);
            }

            long totalDelay = coldDelay + delay;
            Logger.info(TAG, "tag:" + tag + " scd:" + scd + " calc delay:" + (totalDelay / 1000)
                + "s (cold:" + (coldDelay / 1000) + "s + extra:" + (delay / 1000) + "s)");
            return totalDelay;
        } catch (Throwable e) {
            ExceptionLogger.log(e, new StringBuilder("calc task delay failed, tag:").append(tag).append(" scd:").append(scd)
                    .append(", err:"), TAG);
            return delay;
        }
    }

    /**
     * 检查所有条件
     */
    public Object checkAllConditions(int scd, boolean useUserConfig, boolean useRegisterPro,
                                      boolean useForeground, boolean useMethodFrq, boolean useMethodCount) {
        // The result is returned as Object but is always a Boolean. Every flag disables one check.
        // Unlike checkAllow, nothing is reported here.
        try {
            if (!SDKStateManager.getInstance().isAuthorized()) {
                Logger.info(TAG, "scd:" + scd + ",no_auth");
                return false;
            }

            if (useUserConfig) {
                if (!UserFilter.getInstance().isAllowed(scd)) {
                    Logger.info(TAG, "scd:" + scd + ",usr=f");
                    return false;
                }
            }

            CollectConfig config = ConfigManager.getInstance().getConfig(scd);
            if (config == null) {
                Logger.info(TAG, "scd:" + scd + " disabled");
                return false;
            }

            // With useMethodFrq or useMethodCount set, passing these checks updates the shared
            // state, the same as a real collection would.
            if (useRegisterPro && isInRpp(config)) return false;
            if (useForeground && !checkForeground(config)) return false;
            if (useMethodFrq && !checkFrequency(scd, config)) return false;
            if (useMethodCount && !checkCount(scd, config)) return false;

            return true;
        } catch (Throwable e) {
            ExceptionLogger.log(e, MessageBuilder.build("scd:", scd, ",all err="), TAG);
            return false;
        }
    }

    /**
     * 核心采集验证
     */
    public boolean checkCollect(int scd, boolean cmd) {
        // Authorization and user filter run before checkAllow, so even command mode is denied
        // without them.
        try {
            if (!SDKStateManager.getInstance().isAuthorized()) {
                Logger.info(TAG, "scd:" + scd + ",no_auth");
                CollectReporter.getInstance().report(scd, 3007);
                return false;
            }

            if (!UserFilter.getInstance().isAllowed(scd)) {
                Logger.info(TAG, "scd:" + scd + ",usr=f");
                CollectReporter.getInstance().report(scd, 3008);
                return false;
            }

            return checkAllow(scd, cmd);
        } catch (Throwable e) {
            ExceptionLogger.log(e, MessageBuilder.build("scd:", scd, ",err="), TAG);
            return false;
        }
    }

    /**
     * 检查topic是否应该采集
     */
    public boolean shouldCollectTopic(String topic, long now) {
        // Topics with no mapping are denied before the try block and report nothing.
        int configId = topicToConfigId(topic);
        if (configId == -1) {
            Logger.info("TopicManager", topic + " no config mapping, skip");
            return false;
        }

        try {
            if (!SDKStateManager.getInstance().isAuthorized()) {
                Logger.info("TopicManager", topic + " scd:" + configId + ",no_auth");
                CollectReporter.getInstance().report(configId, 3007);
                return false;
            }

            if (!UserFilter.getInstance().isAllowed(configId)) {
                Logger.info("TopicManager", topic + " scd:" + configId + ",usr=f");
                CollectReporter.getInstance().report(configId, 3008);
                return false;
            }

            CollectConfig config = ConfigManager.getInstance().getConfig(configId);
            if (config == null) {
                Logger.info("TopicManager", topic + " scd:" + configId + " disabled");
                CollectReporter.getInstance().report(configId, 3010);
                return false;
            }

            if (isInRpp(config)) {
                Logger.info("TopicManager", topic + " scd:" + configId + " in rpp");
                CollectReporter.getInstance().report(configId, 3011);
                return false;
            }

            long lastCollect = BaseCollector.getLastCollectTime(topic);
            // 优先使用配置的频控限制，否则默认一天
            long limit = (config.getFrequencyLimit() > 0) ? config.getFrequencyLimit() : 86400000L;

            // A last-collect time of 0 means never collected, so the topic is allowed regardless
            // of the limit.
            if (lastCollect == 0) {
                Logger.info("TopicManager", topic + " scd:" + configId + " interval:first,allow");
                CollectReporter.getInstance().report(configId, 3015);
                return true;
            }

            // abs makes a clock moved backwards count as elapsed time too. Example: last 10000,
            // now 4000 gives 6000 elapsed. The comparison is strict, so elapsed equal to limit is
            // skipped. This method does not store the new time.
            long elapsed = Math.abs(now - lastCollect);
            boolean result = elapsed > limit;
            long elapsedSec = elapsed / 1000L;
            long limitSec = limit / 1000L;

            if (result) {
                Logger.info("TopicManager", topic + " scd:" + configId + " elapsed:" + elapsedSec + "s,limit:" + limitSec + "s,allow");
                CollectReporter.getInstance().report(configId, 3015);
            } else {
                Logger.info("TopicManager", topic + " scd:" + configId + " elapsed:" + elapsedSec + "s,limit:" + limitSec + "s,skip");
                CollectReporter.getInstance().report(configId, 3016);
            }
            return result;

        } catch (Throwable e) {
            ExceptionLogger.log(e, new StringBuilder("shouldCollectTopic failed: "), TAG);
            return false;
        }
    }

    /**
     * 检查 - scd 频率
     */
    private boolean checkFrequency(int scd, CollectConfig config) {
        // 0 means no limit. -1 means collect only once for this controller's lifetime. A positive
        // value is the minimum gap in ms. Any other negative value passes.
        int freq = config.getFrequencyMillis();

        if (freq == 0) {
            Logger.info(TAG, "scd:" + scd + " freq 0");
            return true;
        }

        ControlState state = getState(scd);
        long now = System.currentTimeMillis();

        if (freq == -1) {
            // The CAS makes exactly one caller win, even when callers race.
            if (!state.collected.compareAndSet(false, true)) {
                Logger.info(TAG, "scd:" + scd + " freq -1 collected");
                return false;
            }
            Logger.info(TAG, "scd:" + scd + " freq -1 check ok");
            return true;
        }

        if (freq > 0) {
            synchronized (state) {
                // The initial lastTime is 0, so the first check sees elapsed of about now and
                // passes. Example: freq 60000 with a call 30 s after the last allow gives a skip.
                long elapsed = Math.abs(now - state.lastTime);
                long elapsedSec = elapsed / 1000L;
                long limitSec = freq / 1000;

                if (elapsed < freq) {
                    Logger.info(TAG, "scd:" + scd + " freq check: elapsed:" + elapsedSec
                            + "s, limit:" + limitSec + "s, result:skip");
                    return false;
                }

                // The time is recorded only on an allow, so skipped calls do not push the window
                // forward.
                state.lastTime = now;
                Logger.info(TAG, "scd:" + scd + " freq check: elapsed:" + elapsedSec
                        + "s, limit:" + limitSec + "s, result:allow");
                return true;
            }
        }

        return true;
    }

    /**
     * 获取 topic 采集间隔
     */
    public static long getTopicInterval(String topic) {
        Long interval = CollectTables.topicIntervals.get(topic);
        // Unknown topics get 0.
        return interval != null ? interval : 0;
    }

    /**
     * 检查 - 采集次数
     */
    private boolean checkCount(int scd, CollectConfig config) {
        long limit = config.getCountLimit();

        // A limit of zero or less means unlimited, and then no state is created.
        if (limit <= 0) return true;

        ControlState state = getState(scd);
        synchronized (state) {
            // The count is never reset within this object, so once the limit is hit the id stays
            // denied.
            if (state.count >= limit) {
                Logger.info(TAG, "scd:" + scd + " count limited:" + state.count + "/" + limit);
                return false;
            }

            state.count++;
            Logger.info(TAG, "scd:" + scd + " count check ok:" + state.count + "/" + limit);
        }
        return true;
    }

    /**
     * 检查前台
     */
    private static boolean checkForeground(CollectConfig config) {
        boolean fg = SDKStateManager.getInstance().isForeground();
        Logger.info(TAG, "fg check:" + fg);
        // A non-zero foreground flag allows collection in the background as well.
        return fg || config.getForegroundFlag() != 0;
    }

    /**
     * RPP 检查
     */
    public boolean isInRpp(CollectConfig config) {

        int scd = config.getConfigId();
        long interval = config.getRppInterval();
        if (weeklyConfigIds.contains(scd)) {
            // 周采集配置至少间隔一周
            interval = Math.max(interval, 604800000L);
        }
        if (interval <= 0) return false;

        long rtime = SDKStateManager.getRtime();
        // A missing or non-positive reference time is treated as in RPP, which denies collection.
        if (rtime <= 0) {
            Logger.info(TAG, "scd:" + scd + " server time <=0,value=" + rtime + "result: in rpp");
            return true;
        }

        long now = System.currentTimeMillis();
        // The window is measured from the server time, not from a last-collect time. Inside the
        // interval this returns true, meaning blocked.
        long elapsed = Math.abs(now - rtime);

        boolean result = elapsed < interval;
        long elapsedSec = elapsed / 1000L;
        long limitSec = interval / 1000L;
        if (result) {
            Logger.info(TAG, "scd:" + scd + " elapsed:" + elapsedSec + "s, limit:" + limitSec + "s, result: in rpp");
        }
        return result;
    }

    private ControlState getState(int scd) {
        // The callable creates the state only for an absent key. The map keeps a single instance
        // that all the synchronized blocks share.
        return CacheHelper.get(states, scd, new ControlStateCallable(this, scd));
    }

    private static final class Holder {
        private static final DataCollectionController INSTANCE = new DataCollectionController();
    }

    /**
     * topicToConfigId
     */
    public static int topicToConfigId(String topic) {
        Integer id = CollectTables.topicToConfigIds.get(topic);
        return id != null ? id : -1;
    }

    private DataCollectionController() {
        // 1106 is the only id with the weekly minimum.
        weeklyConfigIds.add(1106);
    }

    public static DataCollectionController getInstance() {
        return Holder.INSTANCE;
    }
}
