package cn.jiguang.commons.location;

/**
 * Runs on the background thread: tells the callback that the scheduler started, then runs the
 * first tick at once.
 */
final class StartTaskRunnable implements Runnable {
    public final PeriodicTaskScheduler scheduler;

    public StartTaskRunnable(PeriodicTaskScheduler scheduler) {
        this.scheduler = scheduler;
    }

    @Override
    public final void run() {
        // Message 4 carries a TaskMessage whose text is the start time in milliseconds.
        PeriodicTaskScheduler.getMainHandler(scheduler)
                .obtainMessage(4, new TaskMessage("started", System.currentTimeMillis())).sendToTarget();
        // The first tick is posted, not run inline, so it queues behind work already on the
        // background handler.
        PeriodicTaskScheduler.getBackgroundHandler(scheduler).post(PeriodicTaskScheduler.getPollRunnable(scheduler));
    }
}
