package cn.jiguang.commons.location;

import cn.jiguang.log.Logger;

/**
 * Executor path of a tick: runs the callback's onExecute on the executor thread.
 */
final class TaskDispatcher implements Runnable {
    public final PeriodicTaskScheduler scheduler;
    /**
     * Volatile so that run, on the executor thread, sees the last time set.
     */
    private volatile long triggerTime;

    public TaskDispatcher(PeriodicTaskScheduler scheduler, byte unused) {
        this.scheduler = scheduler;
    }

    public final void setTriggerTime(long triggerTime) {
        this.triggerTime = triggerTime;
    }

    @Override
    public final void run() {
        TaskListener callback = PeriodicTaskScheduler.getCallback(scheduler);
        // With no callback set, the tick is skipped silently.
        if (callback == null) return;
        try {
            Logger.debug("PeriodicTaskScheduler", "executing task triggered at: " + triggerTime);
            callback.onExecute();
        } catch (Throwable e) {
            Logger.errorTrace("PeriodicTaskScheduler", "err in executor cb: " + e.getMessage(), e);
            PeriodicTaskScheduler.getErrorCount(scheduler).incrementAndGet();
        }
    }
}
