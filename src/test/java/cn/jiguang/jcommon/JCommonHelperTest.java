package cn.jiguang.jcommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import cn.jiguang.commons.event.EventCallback;
import cn.jiguang.commons.location.CollectTimeStore;
import cn.jiguang.commons.location.DataCollectionScheduler;
import cn.jiguang.commons.location.SDKStateManager;
import cn.jiguang.config.ConfigKeys;
import cn.jiguang.util.ContextHolder;

@RunWith(RobolectricTestRunner.class)
public class JCommonHelperTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ContextHolder.setContext(app);
        // Statics may persist between tests: leave push state and clear the auth block.
        JCommonHelper.syncPushState(true);
        JCommonHelper.syncAuthState(true);
    }

    @Test
    public void initStartsTheModule() {
        DataCollectionScheduler scheduler = DataCollectionScheduler.getInstance();
        // The scheduler is a shared singleton that an earlier test may have started, so it is
        // stopped first to make init's effect visible.
        scheduler.release();
        assertFalse(scheduler.isRunning());
        JCommonHelper.init(app);
        assertTrue(scheduler.isRunning());
        // Leave a fresh scheduler to later tests.
        scheduler.release();
    }

    @Test
    public void initServerConfigNeedsAppKeyAndRegistersCallbackOnce() throws Exception {
        // The guard is cleared so this test sees the first registration, whatever ran before it.
        Field f = JCommonHelper.class.getDeclaredField("initialized");
        f.setAccessible(true);
        ((AtomicBoolean) f.get(null)).set(false);

        // Without APP_KEY meta-data the app key stays empty.
        JCommonHelper.initServerConfig(app);
        assertEquals("", SDKStateManager.getAppKey());
        // The baseline counts callbacks that earlier registrations left, so only this test's
        // addition is measured.
        int before = actionCallbackLines();

        Bundle meta = new Bundle();
        meta.putString("APP_KEY", "key123");
        // Both the package manager's record and the live ApplicationInfo get the meta-data, so
        // either source yields the key.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData = meta;
        app.getApplicationInfo().metaData = meta;
        JCommonHelper.initServerConfig(app);
        // A second call must not register again: exactly one more ActionCallback line is expected.
        JCommonHelper.initServerConfig(app);

        assertEquals("key123", SDKStateManager.getAppKey());
        assertEquals(ConfigKeys.JVERSION_NAME, SDKStateManager.getJVersionName());
        assertEquals(ConfigKeys.JVERSION, CollectTimeStore.getInstance().getInt("jversion", 0));
        assertEquals(before + 1, actionCallbackLines());
    }

    /** Lines the registered ActionCallbacks log for one report. */
    private int actionCallbackLines() {
        // Cleared first so lines from earlier reports are not counted.
        ShadowLog.clear();
        SDKStateManager.getInstance().reportState(new JSONObject(), "t");
        return ShadowLog.getLogsForTag("ActionCallback").size();
    }

    @Test
    public void appAndDeviceGettersAnswerFromTheDevice() {
        PackageInfo sys = new PackageInfo();
        sys.packageName = "com.example.sys";
        sys.applicationInfo = new ApplicationInfo();
        sys.applicationInfo.packageName = sys.packageName;
        // A system-flagged package shows which lists include system apps and which leave them out.
        sys.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        shadowOf(app.getPackageManager()).installPackage(sys);
        String own = app.getPackageName();

        assertTrue(JCommonHelper.getAppPackageNames2().contains(own));
        assertTrue(JCommonHelper.getAppPackageNames2().contains(sys.packageName));
        // getAppList(true, 0) includes system apps, while getAppListByCount(0) returns only user
        // apps.
        assertTrue(JCommonHelper.getAppList(true, 0).contains(sys.packageName));
        List<String> userApps = JCommonHelper.getAppListByCount(0);
        assertTrue(userApps.contains(own));
        assertFalse(userApps.contains(sys.packageName));

        assertEquals(own, JCommonHelper.getPackageInfo(own, 0).packageName);
        assertNull(JCommonHelper.getPackageInfo("com.example.absent", 0));

        JSONObject info = JCommonHelper.getDeviceInfo2(true);
        assertEquals(Build.MODEL, info.optString("model"));
        assertEquals(Build.BRAND, info.optString("brand"));
    }

    @Test
    public void chargedStatusReadsTheStickyBatteryIntent() {
        // With no sticky battery intent yet, the given default -5 comes back.
        assertEquals(-5, JCommonHelper.getChargedStatus2(-5));
        battery(BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_USB);
        assertEquals(BatteryManager.BATTERY_PLUGGED_USB, JCommonHelper.getChargedStatus2(-5));
        battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 0);
        // Discharging gives -1 whatever default is passed.
        assertEquals(-1, JCommonHelper.getChargedStatus2(-5));
    }

    private void battery(int status, int plugged) {
        Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED);
        intent.putExtra(BatteryManager.EXTRA_STATUS, status);
        intent.putExtra(BatteryManager.EXTRA_PLUGGED, plugged);
        // Sticky, so it stays readable after sending; each call replaces the previous battery
        // state.
        app.sendStickyBroadcast(intent);
    }

    @Test
    public void sendCommandCollectsTheScdIdsAndReportsThem() {
        final List<JSONObject> reports = new ArrayList<>();
        JCommonHelper.ActionDispatcher.addCallback(new EventCallback() {
            @Override
            public void sendReport(JSONObject report) {
                reports.add(report);
            }

            @Override
            public void sendBundle(Bundle bundle) {
            }
        });
        Bundle off = new Bundle();
        off.putIntArray(JCommonHelper.DISABLE_DATA, new int[]{1002});
        // 1002 is disabled before the command so the user filter has something to refuse.
        JCommonHelper.syncUserConfig(off);

        Bundle cmd = new Bundle();
        cmd.putIntArray("scd", new int[]{1013, 1002});
        JCommonHelper.sendCommand(cmd);

        // 1002 is refused by the user filter; 1013 is collected and reported as a command.
        assertEquals(1, reports.size());
        assertEquals("cmd", reports.get(0).optString("type"));
        assertEquals(Build.MODEL, reports.get(0).optString("1013"));

        // 1002 is enabled again so the user filter does not carry into later tests.
        Bundle on = new Bundle();
        on.putIntArray(JCommonHelper.ENABLE_DATA, new int[]{1002});
        JCommonHelper.syncUserConfig(on);
    }
}
