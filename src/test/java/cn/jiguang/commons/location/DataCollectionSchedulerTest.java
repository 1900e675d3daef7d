package cn.jiguang.commons.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import cn.jiguang.jcommon.JCommonHelper;
import cn.jiguang.util.ContextHolder;

@RunWith(RobolectricTestRunner.class)
public class DataCollectionSchedulerTest {
    /**
     * One scheduler interval, 285000 ms (4 min 45 s). Advancing the clock by it brings the next
     * tick.
     */
    private static final Duration TICK = Duration.ofMillis(285000L);

    private Application app;
    /** Lines the registered ActionCallbacks write for one report (other tests may add some). */
    private static int perReport;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ContextHolder.setContext(app);
        Bundle meta = new Bundle();
        meta.putString("APP_KEY", "test-app-key");
        // The key is set on the package manager's copy and on the live ApplicationInfo, so a
        // lookup through either finds it.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData = meta;
        app.getApplicationInfo().metaData = meta;
    }

    private static int count(String tag, String text) {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg != null && item.msg.contains(text)) n++;
        }
        return n;
    }

    /**
     * app_list reports that reached the callback registered by initServerConfig.
     */
    private static int reports() {
        // Every report writes perReport matching lines, so the quotient is the number of reports.
        return count("ActionCallback", "\"type\":\"app_list\"") / perReport;
    }

    /**
     * n reports sent and the last one's collect time stored (the store follows the report).
     */
    private static boolean collected(int n) {
        return reports() == n && BaseCollector.getLastCollectTime("app_list") > 0;
    }

    private static int ticks() {
        return count("PeriodicTaskScheduler", "task triggered at");
    }

    /**
     * Runs the main looper while the scheduler's and the executor's threads work.
     */
    private static boolean waitFor(BooleanSupplier condition, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        do {
            // Idle the main looper each round so work posted to the main thread runs.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
        return false;
    }

    @Test
    public void ticksCollectTopicsUntilStoppedOrReleased() throws Exception {
        JCommonHelper.syncPushState(true);
        JCommonHelper.initServerConfig(app);
        SDKStateManager.getInstance().reportState(new JSONObject(), "probe");
        // Lines per report are measured from a probe report, so the count stays right however many
        // callbacks are registered.
        perReport = count("ActionCallback", "\"type\":\"probe\"");
        assertTrue(perReport > 0);
        DataCollectionScheduler scheduler = DataCollectionScheduler.getInstance();
        scheduler.release(); // a fresh task, whatever earlier tests left
        JCommonHelper.init(app);
        assertTrue(scheduler.isRunning());

        // The first tick runs at start; app_list then waits for its cold delay (60 s).
        assertTrue(waitFor(() -> count("DataCollectionScheduler", "config ready") == 1, 5000));
        // 61 s passes app_list's 60 s cold delay.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
        assertTrue(waitFor(() -> collected(1), 5000));

        // The next tick, one interval later, collects the topic again once it is due.
        BaseCollector.setLastCollectTime("app_list", 0);
        ShadowSystemClock.advanceBy(TICK);
        assertTrue(waitFor(() -> collected(2), 5000));

        // While the push state is set a tick collects nothing.
        JCommonHelper.syncPushState(false);
        BaseCollector.setLastCollectTime("app_list", 0);
        int before = ticks();
        ShadowSystemClock.advanceBy(TICK);
        assertTrue(waitFor(() -> ticks() > before, 5000));
        // This is a plain 300 ms wait that lets a late report show up before the count is checked.
        waitFor(() -> false, 300);
        assertEquals(2, reports());
        JCommonHelper.syncPushState(true);

        // stop() ends the chain: the pending tick is skipped.
        scheduler.stop();
        assertFalse(scheduler.isRunning());
        // Let the worker threads settle before the clock moves.
        waitFor(() -> false, 100);
        ShadowSystemClock.advanceBy(TICK);
        assertTrue(waitFor(() -> count("PeriodicTaskScheduler", "not running, skipping task") > 0, 5000));
        assertEquals(2, reports());

        // A restart ticks at once; release() then ends the ticks for good.
        scheduler.start();
        assertTrue(scheduler.isRunning());
        assertTrue(waitFor(() -> reports() == 3, 5000));
        scheduler.release();
        assertFalse(scheduler.isRunning());
        // Ticks so far. Two more intervals after release must add none.
        int released = ticks();
        ShadowSystemClock.advanceBy(TICK.multipliedBy(2));
        waitFor(() -> false, 300);
        assertEquals(released, ticks());
        assertEquals(3, reports());
    }
}
