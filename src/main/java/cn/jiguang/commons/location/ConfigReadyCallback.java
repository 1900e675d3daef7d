/*
 * Runs one data collection when a requested config arrives, and skips it while push state is set.
 * runScheduledTask builds a fresh flag for each tick, so a repeated callback for the same request
 * is dropped while the next tick can collect again.
 */
package cn.jiguang.commons.location;

import java.util.concurrent.atomic.AtomicBoolean;

import cn.jiguang.log.Logger;

final class ConfigReadyCallback implements ConfigCallback {
    public final DataCollectionScheduler scheduler;
    // Guards against running the collection more than once per heartbeat
    public final AtomicBoolean configHandled;

    public ConfigReadyCallback(DataCollectionScheduler scheduler, AtomicBoolean configHandled) {
        this.scheduler = scheduler;
        this.configHandled = configHandled;
    }

    @Override
    public final void onConfigReady(Object config) {
        if (SDKStateManager.getInstance().isPushState()) return;

        if (!configHandled.compareAndSet(false, true)) {
            Logger.debug("DataCollectionScheduler", "ignore repeated config callback for current heartbeat");
            return;
        }

        Logger.debug("DataCollectionScheduler", "config ready, executing data collection");

        // A failure from collect is logged and swallowed, so it never reaches the code that
        // delivered the config.
        try {
            DataCollector.getInstance().collect();
        } catch (Throwable e) {
            Logger.errorTrace("DataCollectionScheduler", "error executing topic after config completion:" + e.getMessage(), e);
        }
    }
}
