package cn.jiguang.commons.location;

import cn.jiguang.log.Logger;

/**
 * Executor path of a tick error: runs the callback's onError on the executor thread.
 */
final class ErrorDispatcher implements Runnable {
    public final PeriodicTaskScheduler scheduler;
    /**
     * Volatile so that run, on the executor thread, sees the last message set.
     */
    private volatile String errorMessage;

    public ErrorDispatcher(PeriodicTaskScheduler scheduler, byte unused) {
        this.scheduler = scheduler;
    }

    public final void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    @Override
    public final void run() {
        TaskListener callback = PeriodicTaskScheduler.getCallback(scheduler);
        // With no callback set, the error is dropped and not counted.
        if (callback == null) return;
        try {
            callback.onError(errorMessage);
        } catch (Throwable e) {
            Logger.errorTrace("PeriodicTaskScheduler", "err in executor error cb: " + e.getMessage(), e);
            PeriodicTaskScheduler.getErrorCount(scheduler).incrementAndGet();
        }
    }
}
