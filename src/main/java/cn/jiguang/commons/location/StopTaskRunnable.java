package cn.jiguang.commons.location;

/**
 * Runs on the background thread after a stop: tells the callback that the scheduler stopped.
 */
final class StopTaskRunnable implements Runnable {
    public final PeriodicTaskScheduler scheduler;

    public StopTaskRunnable(PeriodicTaskScheduler scheduler) {
        this.scheduler = scheduler;
    }

    @Override
    public final void run() {
        // The same message 4 as on start, with type "stopped" and the stop time as its text.
        PeriodicTaskScheduler.getMainHandler(scheduler)
                .obtainMessage(4, new TaskMessage("stopped", System.currentTimeMillis())).sendToTarget();
    }
}
