/*
 * Runs a listener on a fixed, clamped interval, using its own background HandlerThread for timing
 * and the main looper for callbacks. start and stop set the enabled flag and post message 2 or 3
 * to the main handler; handleMainMessage then sets the started flag and posts start or stop work
 * to the background handler. Each runTask counts the run, hands the listener a "task" message, and
 * reschedules itself while started stays true and the thread is alive. release stops everything,
 * clears queued work and quits the thread; once the thread has ended, runTask logs an error and
 * returns.
 */
package cn.jiguang.commons.location;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import cn.jiguang.log.Logger;
import cn.jiguang.task.TaskExecutor;

public final class PeriodicTaskScheduler {
    /**
     * The constructor clamps this value to the range 30000 to 300000 ms.
     */
    private volatile long intervalMs;
    private volatile boolean useExecutor;

    /**
     * enabled follows the caller's start and stop at once. started changes only when the main
     * handler processes message 2 or 3, and it is the flag that runTask and scheduleNext check.
     */
    private final AtomicBoolean started;
    private final AtomicBoolean enabled;
    private volatile TaskListener callback;
    private final Handler mainHandler;
    private final Handler backgroundHandler;
    private final HandlerThread backgroundThread;
    private final TaskExecutor executor;

    /**
     * These counters track the number of runs, the last trigger time, summed dispatch time and
     * errors; release zeroes all four.
     */
    private final AtomicLong taskCount = new AtomicLong(0);
    private final AtomicLong lastTaskTime = new AtomicLong(0);
    private final AtomicLong totalTaskTime = new AtomicLong(0);
    private final AtomicLong errorCount = new AtomicLong(0);

    private final Runnable nextTaskRunnable = new NextTaskRunnable(this);
    private final Runnable startRunnable = new StartTaskRunnable(this);
    private final Runnable stopRunnable = new StopTaskRunnable(this);
    private final Runnable pollRunnable = new PollTaskRunnable(this);
    private final Runnable releaseRunnable = new ReleaseTaskRunnable(this);
    private final TaskDispatcher taskDispatch = new TaskDispatcher(this, (byte) 0);
    private final ErrorDispatcher errorDispatch = new ErrorDispatcher(this, (byte) 0);

    public PeriodicTaskScheduler() {
        this(30000L, false);
    }

    /**
     * For example, 10000 becomes 30000, 400000 becomes 300000, and 285000 passes unchanged.
     * useExecutor starts false here, so runTask takes the main-handler path.
     */
    public PeriodicTaskScheduler(long intervalMs, boolean useExecutor) {
        if (intervalMs < 30000L) {
            Logger.warn("PeriodicTaskScheduler", "task interval too small, using minimum: 30000");
            intervalMs = 30000L;
        } else if (intervalMs > 300000L) {
            Logger.warn("PeriodicTaskScheduler", "task interval too large, using maximum: 300000");
            intervalMs = 300000L;
        }

        this.intervalMs = intervalMs;
        this.useExecutor = false;
        this.started = new AtomicBoolean(false);
        this.enabled = new AtomicBoolean(false);

        this.mainHandler = new MainThreadHandler(this, Looper.getMainLooper());

        // Each instance starts its own background thread here, so every constructed scheduler
        // holds a live thread until release quits it.
        HandlerThread thread = new HandlerThread("jg_c_hrt");
        thread.setPriority(Thread.NORM_PRIORITY);
        thread.start();
        this.backgroundThread = thread;
        this.backgroundHandler = new Handler(backgroundThread.getLooper());
        this.executor = TaskExecutor.getInstance();

        Logger.debug("PeriodicTaskScheduler", "periodic task scheduler initialized with interval: " + intervalMs + "ms");
    }

    public final void start() {
        // compareAndSet makes repeated start calls post only one message; message 2 is the value
        // handleMainMessage treats as start.
        if (enabled.compareAndSet(false, true)) {
            mainHandler.sendEmptyMessage(2);
        }
    }

    public final void stop() {
        if (enabled.compareAndSet(true, false)) {
            mainHandler.sendEmptyMessage(3);
        }
    }

    public final boolean isEnabled() {
        return enabled.get();
    }

    public final void setCallback(TaskListener callback) {
        this.callback = callback;
    }

    public final void release() {
        Logger.debug("PeriodicTaskScheduler", "releasing periodic task scheduler resources");

        // stop posts message 3 only if the task is still enabled. The flags are then forced off
        // directly instead of waiting for the main handler.
        stop();
        enabled.set(false);
        started.set(false);
        taskCount.set(0);
        totalTaskTime.set(0);
        errorCount.set(0);
        lastTaskTime.set(0);

        // Clearing both queues drops pending runs and callbacks, so no delayed next task fires
        // after release.
        if (mainHandler != null) {
            mainHandler.removeCallbacksAndMessages(null);
        }

        if (backgroundHandler != null) {
            backgroundHandler.removeCallbacksAndMessages(null);
        }

        // quitSafely lets messages that are already due finish before the looper ends.
        if (backgroundThread != null && backgroundThread.isAlive()) {
            backgroundThread.quitSafely();
        }

        Logger.debug("PeriodicTaskScheduler", "periodic task scheduler resources released");
    }

    private void scheduleNext() {
        // The chain of runs continues only while started is true and the thread is alive; once
        // either check fails, no further run is posted.
        if (started.get() && backgroundThread.isAlive()) {
            Logger.debug("PeriodicTaskScheduler", "scheduling next task in " + intervalMs + "ms");
            backgroundHandler.postDelayed(nextTaskRunnable, intervalMs);
        } else {
            Logger.debug("PeriodicTaskScheduler", "task scheduler not running or background thread dead, skipping next task");
        }
    }

    // Accessors used by the scheduler's runnables and handlers
    public static TaskListener getCallback(PeriodicTaskScheduler scheduler) {
        return scheduler.callback;
    }

    public static boolean isUsingExecutor(PeriodicTaskScheduler scheduler) {
        return scheduler.useExecutor;
    }

    public static Runnable getPollRunnable(PeriodicTaskScheduler scheduler) {
        return scheduler.pollRunnable;
    }

    public static TaskExecutor getExecutor(PeriodicTaskScheduler scheduler) {
        return scheduler.executor;
    }

    public static Handler getMainHandler(PeriodicTaskScheduler scheduler) {
        return scheduler.mainHandler;
    }

    public static AtomicBoolean getStartedFlag(PeriodicTaskScheduler scheduler) {
        return scheduler.started;
    }

    public static Runnable getReleaseRunnable(PeriodicTaskScheduler scheduler) {
        return scheduler.releaseRunnable;
    }

    public static Handler getBackgroundHandler(PeriodicTaskScheduler scheduler) {
        return scheduler.backgroundHandler;
    }

    public static AtomicLong getErrorCount(PeriodicTaskScheduler scheduler) {
        return scheduler.errorCount;
    }

    /**
     * Message 2 sets started and posts the start work, 3 clears it and posts the stop work, and 4
     * delivers a TaskMessage to the listener according to its type string. The compareAndSet calls
     * turn duplicate start or stop messages into no-ops. Other message numbers and unknown type
     * strings are ignored.
     */
    public static void handleMainMessage(PeriodicTaskScheduler scheduler, Message mainMsg) {
        try {
            switch (mainMsg.what) {
                case 2:
                    if (scheduler.started.compareAndSet(false, true)) {
                        Logger.debug("PeriodicTaskScheduler", "task scheduler started with interval: " + scheduler.intervalMs + "ms");
                        scheduler.backgroundHandler.post(scheduler.startRunnable);
                    }
                    break;
                case 3:
                    if (scheduler.started.compareAndSet(true, false)) {
                        Logger.debug("PeriodicTaskScheduler", "task scheduler stopped");
                        scheduler.backgroundHandler.post(scheduler.stopRunnable);
                    }
                    break;
                case 4:
                    // Listener exceptions are caught and counted in errorCount, so one failing
                    // callback does not escape the handler. The outer catch covers anything else,
                    // such as an obj that is not a TaskMessage.
                    if (scheduler.callback != null) {
                        TaskMessage msg = (TaskMessage) mainMsg.obj;
                        if (msg != null) {
                            try {
                                switch (msg.type) {
                                    case "task":
                                        scheduler.callback.onExecute();
                                        break;
                                    case "error":
                                        scheduler.callback.onError(msg.message);
                                        break;
                                    case "started":
                                        scheduler.callback.onStart();
                                        break;
                                    case "stopped":
                                        scheduler.callback.onStop();
                                        break;
                                }
                            } catch (Throwable e) {
                                Logger.errorTrace("PeriodicTaskScheduler", "err in main thread cb: " + e.getMessage(), e);
                                scheduler.errorCount.incrementAndGet();
                            }
                        }
                    }
                    break;
            }
        } catch (Throwable e) {
            Logger.errorTrace("PeriodicTaskScheduler", "err handling main thread msg: " + e.getMessage(), e);
        }
    }

    /**
     * One tick, run on the background thread. When the scheduler is not started, it returns
     * without rescheduling, so stop ends the chain; a dead thread is counted as an error and also
     * ends it. Otherwise it records the count and time, sends "task" to the listener through the
     * executor or as message 4 on the main handler, and always reschedules in finally.
     */
    public static void runTask(PeriodicTaskScheduler scheduler) {
        if (!scheduler.started.get()) {
            Logger.debug("PeriodicTaskScheduler", "task scheduler not running, skipping task");
            return;
        }

        if (!scheduler.backgroundThread.isAlive()) {
            Logger.error("PeriodicTaskScheduler", "background thread is not alive: " + scheduler.backgroundThread.getState());
            scheduler.errorCount.incrementAndGet();
            return;
        }

        // The main-thread path only posts a message, so executionTime measures dispatch rather
        // than the listener's work. For example, a 2 ms post adds 2 to totalTaskTime even if
        // onExecute then takes a second.
        long startTime = System.currentTimeMillis();
        try {
            long currentTime = System.currentTimeMillis();
            scheduler.taskCount.incrementAndGet();
            scheduler.lastTaskTime.set(currentTime);

            Logger.debug("PeriodicTaskScheduler", "task triggered at: " + currentTime + ", task count: " + scheduler.taskCount.get());

            if (scheduler.callback != null) {
                if (scheduler.useExecutor) {
                    scheduler.taskDispatch.setTriggerTime(currentTime);
                    scheduler.executor.execute(scheduler.taskDispatch);
                } else {
                    Logger.debug("PeriodicTaskScheduler", "sending task callback to main thread");
                    scheduler.mainHandler.obtainMessage(4, new TaskMessage("task", currentTime)).sendToTarget();
                }
            } else {
                Logger.debug("PeriodicTaskScheduler", "no task callback set");
            }
        } catch (Throwable e) {
            // A failure while dispatching is counted and reported to the listener as an "error"
            // TaskMessage with a "Task error: " prefix. It takes the same executor or main-handler
            // route as a normal tick.
            Logger.errorTrace("PeriodicTaskScheduler", "err in task handling", e);
            scheduler.errorCount.incrementAndGet();

            if (scheduler.callback != null) {
                String errorMessage = "Task error: " + e.getMessage();
                if (scheduler.useExecutor) {
                    scheduler.errorDispatch.setErrorMessage(errorMessage);
                    scheduler.executor.execute(scheduler.errorDispatch);
                } else {
                    scheduler.mainHandler.obtainMessage(4, new TaskMessage("error", errorMessage)).sendToTarget();
                }
            }
        } finally {
            long executionTime = System.currentTimeMillis() - startTime;
            scheduler.totalTaskTime.addAndGet(executionTime);

            Logger.debug("PeriodicTaskScheduler", "task execution completed in " + executionTime + "ms");
            scheduler.scheduleNext();
        }
    }
}
