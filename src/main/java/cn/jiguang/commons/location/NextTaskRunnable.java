package cn.jiguang.commons.location;

/**
 * The tick that scheduleNext posts one interval after the previous one.
 */
final class NextTaskRunnable implements Runnable {
    public final PeriodicTaskScheduler scheduler;

    public NextTaskRunnable(PeriodicTaskScheduler scheduler) {
        this.scheduler = scheduler;
    }

    @Override
    public final void run() {
        // Same body as PollTaskRunnable; only where it is posted tells the two apart.
        PeriodicTaskScheduler.runTask(scheduler);
    }
}
