package cn.jiguang.commons.location;

final class ReleaseTaskRunnable implements Runnable {
    public final PeriodicTaskScheduler scheduler;

    public ReleaseTaskRunnable(PeriodicTaskScheduler scheduler) {
        this.scheduler = scheduler;
    }

    @Override
    public final void run() {
        // release runs on the thread that runs this task, not on the caller's.
        scheduler.release();
    }
}
