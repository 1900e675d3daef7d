package cn.jiguang.task;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import cn.jiguang.log.Logger;

/**
 * Runs submitted work on a background pool, and named or delayed work on one HandlerThread.
 */
public final class TaskExecutor {
    private static final TaskExecutor INSTANCE = new TaskExecutor();
    /**
     * Guarded by getHandler's class lock and created on the first post.
     */
    private static Handler handler;

    /**
     * A cached pool reuses idle threads and makes a new one when none is free, with no upper
     * bound.
     */
    private final ExecutorService pool = Executors.newCachedThreadPool();

    public static TaskExecutor getInstance() {
        return INSTANCE;
    }

    /**
     * @return false when the pool rejects the task
     */
    public boolean submit(Runnable task, TaskOption option) {
        // The option only appears in the rejection log; it does not choose a pool.
        try {
            pool.execute(task);
            return true;
        } catch (RejectedExecutionException e) {
            Logger.warn("TaskExecutor", "task rejected, option:" + option);
            return false;
        }
    }

    public void execute(Runnable task) {
        // The result is ignored, so a rejected task is dropped with just a warning.
        submit(task, TaskOption.LIGHT_TASK);
    }

    public static void post(String name, Runnable task) {
        postDelayed(name, task, 0);
    }

    public static void postDelayed(String name, Runnable task, long delayMs) {
        Logger.debug("TaskExecutor", "post " + name + " in " + delayMs + "ms");
        // The name is used only in the log line.
        getHandler().postDelayed(task, delayMs);
    }

    private static synchronized Handler getHandler() {
        if (handler == null) {
            // One thread, started once and never quit, so posted tasks run one at a time in
            // due-time order.
            HandlerThread thread = new HandlerThread("jg_task");
            thread.start();
            handler = new Handler(thread.getLooper());
        }
        return handler;
    }
}
