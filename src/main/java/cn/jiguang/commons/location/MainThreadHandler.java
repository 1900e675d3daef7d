package cn.jiguang.commons.location;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * handleMessage runs on the thread of the looper passed in, whichever looper that is.
 */
final class MainThreadHandler extends Handler {
    public final PeriodicTaskScheduler scheduler;

    public MainThreadHandler(PeriodicTaskScheduler scheduler, Looper looper) {
        super(looper);
        this.scheduler = scheduler;
    }

    @Override
    public final void handleMessage(Message msg) {
        // Every message, whatever its what, is handed to the scheduler.
        PeriodicTaskScheduler.handleMainMessage(scheduler, msg);
    }
}
