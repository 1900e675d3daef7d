/*
 * Bridges the periodic task's listener events back to DataCollectionScheduler. Each tick triggers
 * a config request followed by collection, and start and stop events update the scheduler's state.
 * The task is passed along with each event so that events from a replaced task can be told apart.
 */
package cn.jiguang.commons.location;

import cn.jiguang.log.Logger;

final class DataCollectionCallback implements TaskListener {
    public final DataCollectionScheduler scheduler;
    public final PeriodicTaskScheduler periodicTask;

    public DataCollectionCallback(DataCollectionScheduler scheduler, PeriodicTaskScheduler periodicTask) {
        this.scheduler = scheduler;
        this.periodicTask = periodicTask;
    }

    @Override
    public final void onExecute() {
        if (SDKStateManager.getInstance().isPushState()) {
            return;
        }
        // Pending log output is flushed before the run starts; both the flush and the run are
        // skipped while push state is set.
        Logger.flush();
        DataCollectionScheduler.runScheduledTask(scheduler);
    }

    @Override
    public final void onError(String error) {
        Logger.error("DataCollectionScheduler", "data collection scheduler error:" + error);
    }

    @Override
    public final void onStart() {
        DataCollectionScheduler.notifyTaskStarted(scheduler, periodicTask);
    }

    @Override
    public final void onStop() {
        DataCollectionScheduler.notifyTaskStopped(scheduler, periodicTask);
    }
}
