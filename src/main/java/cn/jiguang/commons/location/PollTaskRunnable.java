package cn.jiguang.commons.location;

/**
 * The first tick after a start.
 */
final class PollTaskRunnable implements Runnable {
    public final PeriodicTaskScheduler scheduler;

    public PollTaskRunnable(PeriodicTaskScheduler scheduler) {
        this.scheduler = scheduler;
    }

    @Override
    public final void run() {
        // A separate instance from NextTaskRunnable, so a handler can remove one without the
        // other.
        PeriodicTaskScheduler.runTask(scheduler);
    }
}
