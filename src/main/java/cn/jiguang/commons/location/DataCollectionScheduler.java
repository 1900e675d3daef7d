/*
 * Keeps one periodic collection task and a RUNNING or STOPPED state around it. start and stop
 * change the state under the object lock and forward the call to the task. The task reports back
 * through DataCollectionCallback, and its start and stop events confirm the state only if they
 * come from the task currently held. release drops the task, and a later start builds and binds a
 * new one. On each tick the scheduler requests config and collects once the config is ready.
 */
package cn.jiguang.commons.location;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import cn.jiguang.log.Logger;

public final class DataCollectionScheduler {
    private final AtomicReference<SchedulerState> state = new AtomicReference<>(SchedulerState.STOPPED);

    private volatile PeriodicTaskScheduler periodicTask;

    /**
     * 285000 ms lies inside the task's 30000 to 300000 clamp, so ticks come every 285 s without
     * adjustment.
     */
    private volatile long intervalMs = 285000L;

    private DataCollectionScheduler() {
        periodicTask = createPeriodicTask();
        bindTaskCallback(periodicTask);
        Logger.debug("DataCollectionScheduler", "datacollectionscheduler initialized:" + intervalMs + "ms");
    }

    public DataCollectionScheduler(byte unused) {
        this();
    }

    public static DataCollectionScheduler getInstance() {
        return DataCollectionSchedulerHolder.instance();
    }

    private PeriodicTaskScheduler createPeriodicTask() {
        return new PeriodicTaskScheduler(intervalMs, false);
    }

    private void bindTaskCallback(PeriodicTaskScheduler scheduler) {
        scheduler.setCallback(new DataCollectionCallback(this, scheduler));
    }

    /**
     * A new flag for each tick lets ConfigReadyCallback collect at most once for this request,
     * while later ticks start fresh. Exceptions from requestConfig are logged here instead of
     * propagating into the task.
     */
    public static void runScheduledTask(DataCollectionScheduler scheduler) {
        Logger.debug("DataCollectionScheduler", "performing scheduled task");
        try {
            AtomicBoolean handled = new AtomicBoolean(false);
            ConfigManager.getInstance().requestConfig(new ConfigReadyCallback(scheduler, handled));
        } catch (Throwable th) {
            Logger.errorTrace("DataCollectionScheduler", "error in scheduled task:" + th.getMessage(), th);
        }
    }

    public static void notifyTaskStarted(DataCollectionScheduler scheduler, PeriodicTaskScheduler periodicTask) {
        scheduler.handleTaskStarted(periodicTask);
    }

    public static void notifyTaskStopped(DataCollectionScheduler scheduler, PeriodicTaskScheduler periodicTask) {
        scheduler.handleTaskStopped(periodicTask);
    }

    private synchronized void handleTaskStarted(PeriodicTaskScheduler scheduler) {
        // Events from a task that release has replaced are ignored. RUNNING is set only if the
        // task is still enabled and push state is off.
        if (periodicTask == scheduler) {
            if (SDKStateManager.getInstance().isPushState() || !scheduler.isEnabled()) return;
            Logger.debug("DataCollectionScheduler", "data collection scheduler started");
            setState(SchedulerState.RUNNING);
        }
    }

    private synchronized void handleTaskStopped(PeriodicTaskScheduler scheduler) {
        // A stop event is honored only if the task is still disabled, so a stop followed quickly
        // by a restart does not drop the state back to STOPPED.
        if (periodicTask == scheduler && !scheduler.isEnabled()) {
            Logger.debug("DataCollectionScheduler", "data collection scheduler stopped");
            setState(SchedulerState.STOPPED);
        }
    }

    private void setState(SchedulerState newState) {
        SchedulerState oldState = this.state.getAndSet(newState);
        if (oldState != newState) {
            Logger.debug("DataCollectionScheduler", "scheduler state changed:" + oldState + " to " + newState);
        }
    }

    public final synchronized void start() {
        if (SDKStateManager.getInstance().isPushState()) return;
        // After release the task is null, so start rebuilds it and binds a new callback.
        if (periodicTask == null) {
            periodicTask = createPeriodicTask();
            bindTaskCallback(periodicTask);
        }

        SchedulerState currentState = state.get();
        if (currentState == SchedulerState.RUNNING) {
            Logger.debug("DataCollectionScheduler", "data collection scheduler already running");
            return;
        }

        if (state.compareAndSet(currentState, SchedulerState.RUNNING)) {
            Logger.debug("DataCollectionScheduler", "starting data collection scheduler");
            periodicTask.start();
        } else {
            Logger.debug("DataCollectionScheduler", "failed to start scheduler, state changed");
        }
    }

    public final synchronized void stop() {
        // With no task there is nothing to stop, but the state is still forced to STOPPED.
        if (periodicTask == null) {
            state.set(SchedulerState.STOPPED);
            return;
        }

        SchedulerState currentState = state.get();
        if (currentState == SchedulerState.STOPPED) {
            Logger.debug("DataCollectionScheduler", "data collection scheduler already stopped");
            return;
        }

        if (state.compareAndSet(currentState, SchedulerState.STOPPED)) {
            Logger.debug("DataCollectionScheduler", "stopping data collection scheduler");
            periodicTask.stop();
        } else {
            Logger.debug("DataCollectionScheduler", "failed to stop scheduler, state changed");
        }
    }

    public final synchronized void release() {
        // The field is cleared before the old task is released, so any late start or stop events
        // from that task fail the identity check in handleTaskStarted and handleTaskStopped.
        PeriodicTaskScheduler scheduler = periodicTask;
        periodicTask = null;
        state.set(SchedulerState.STOPPED);
        if (scheduler != null) scheduler.release();
    }

    public final boolean isRunning() {
        return state.get() == SchedulerState.RUNNING;
    }
}
