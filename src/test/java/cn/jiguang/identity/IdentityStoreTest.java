package cn.jiguang.identity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSystemClock;

import cn.jiguang.commons.location.SDKStateManager;
import cn.jiguang.ipc.MessageDispatcher;
import cn.jiguang.jcommon.JCommonHelper;
import cn.jiguang.util.ContextHolder;

/**
 * Checks IdentityStore: commit rules, legacy migration, cross-process sync and per-process flags.
 */
@RunWith(RobolectricTestRunner.class)
public class IdentityStoreTest {
    private Application app;

    /** Statics may outlive a test (and point at an old data dir): put them back to a cold start. */
    static Application coldStart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ContextHolder.setContext(app);
        ShadowApplication.setProcessName(app.getPackageName());
        set(IdentityFileProbe.class, "CACHE", null);
        set(IdentityFileProbe.class, "FILE", null);
        set(IdentityFileProbe.class, "INSTALLED", false);
        set(IdentityStore.class, "cachedState", null);
        set(IdentityStore.class, "lastSyncTime", 0L);
        ((AtomicBoolean) field(ColdCompare.class, "DONE").get(null)).set(false);
        set(MessageDispatcher.class, "instance", null);
        set(PushRegisterStateStore.class, "cachedUnregistered", null);
        set(JCommonHelper.DataCollectorApi.class, "instance", null);
        return app;
    }

    private static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static void set(Class<?> c, String name, Object value) throws Exception {
        field(c, name).set(null, value);
    }

    @Before
    public void setUp() throws Exception {
        app = coldStart();
    }

    @After
    public void tearDown() {
        // Restores the owner process name so that the next test's setup runs as owner.
        ShadowApplication.setProcessName(app.getPackageName());
    }

    private void asOtherProcess() {
        ShadowApplication.setProcessName(app.getPackageName() + ":remote");
    }

    @Test
    public void commitRegisterThenReadAndClear() {
        // Sets an Android id, which is the input the device id is derived from once no stored one
        // is left.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        // uid 0, an empty password and an empty reg id are each rejected, and nothing is stored.
        assertFalse(IdentityStore.commitRegister(app, 0, "pwd", "rid", "dev"));
        assertFalse(IdentityStore.commitRegister(app, 42, "", "rid", "dev"));
        assertFalse(IdentityStore.commitRegister(app, 42, "pwd", "", "dev"));
        assertFalse(IdentityStore.hasCredential(app));

        long before = System.currentTimeMillis();
        assertTrue(IdentityStore.commitRegister(app, 42, "pwd", "rid", "dev"));
        assertEquals(42, IdentityStore.getUid(app));
        assertEquals("pwd", IdentityStore.getPassword(app));
        assertEquals("rid", IdentityStore.getRegisterId(app));
        assertTrue(IdentityStore.getRegisterTime(app) >= before);
        assertEquals("dev", IdentityStore.getDeviceId(app));
        assertTrue(IdentityStore.hasCredential(app));
        // Stored encrypted.
        assertNotEquals("rid", IdentityStore.getPreferences(app).getString("rid_n", ""));

        assertTrue(IdentityStore.commitClear(app, false));
        assertFalse(IdentityStore.hasCredential(app));
        assertEquals(0, IdentityStore.getUid(app));
        // A clear with false resets uid and register time but keeps the device id. A clear with
        // true drops it.
        assertEquals(0, IdentityStore.getRegisterTime(app));
        assertEquals("dev", IdentityStore.getDeviceId(app));

        assertTrue(IdentityStore.commitClear(app, true));
        // Without a stored one, the id derived from the Android id.
        String derived = IdentityStore.getDeviceId(app);
        assertFalse(derived.isEmpty());
        // The derived id differs from both the old stored id and the raw Android id.
        assertNotEquals("dev", derived);
        assertNotEquals("a1b2c3", derived);

        // Only the owner process writes.
        asOtherProcess();
        assertFalse(IdentityStore.commitRegister(app, 42, "pwd", "rid", "dev"));
    }

    @Test
    public void legacyRecordIsMigratedOnFirstReadThenCleared() throws Exception {
        JSONObject legacy = new JSONObject()
                .put("state", 3)
                .put("uid_n", IdentityStore.encrypt("7"))
                .put("pwd_n", IdentityStore.encrypt("old-pwd"))
                .put("rid_n", IdentityStore.encrypt("old-rid"))
                .put("rid_time", 1234L)
                .put("device_id_n", IdentityStore.encrypt("old-dev"));
        // The legacy record lives in the no-backup directory "jcore_identity".
        File dir = RecordFile.resolveNoBackupFile(app, "jcore_identity");
        assertTrue(new ProbeRecordFile(dir, "identity_legacy", null)
                .writeVerified(legacy.toString().getBytes("UTF-8")));
        assertTrue(LegacyStore.exists(app));

        // The first read migrates every field and the state, then deletes the legacy record.
        assertEquals(7, IdentityStore.getUid(app));
        assertEquals("old-pwd", IdentityStore.getPassword(app));
        assertEquals("old-rid", IdentityStore.getRegisterId(app));
        assertEquals(1234L, IdentityStore.getRegisterTime(app));
        assertEquals("old-dev", IdentityStore.getDeviceId(app));
        assertEquals(3, IdentityStore.getPreferences(app).getInt("state", 0));
        assertFalse(LegacyStore.exists(app));
    }

    /** The identity broadcast the owner sent last. */
    private Bundle lastIdentityBroadcast() {
        Bundle last = null;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            // Only identitySync broadcasts count, each limited to this package. The last one wins.
            if (i.getAction().endsWith("identitySync")) {
                assertEquals(app.getPackageName(), i.getPackage());
                last = i.getExtras();
            }
        }
        return last;
    }

    @Test
    public void applySyncInOtherProcessKeepsValidNewerSnapshots() {
        assertTrue(IdentityStore.commitRegister(app, 42, "pwd", "rid", "dev"));
        Bundle snapshot = lastIdentityBroadcast();
        assertNotNull(snapshot);
        // The owner keeps its own preferences.
        assertFalse(IdentityStore.applySync(app, snapshot));

        asOtherProcess();
        // A snapshot of a later version from the same owner replaces it; an older one does not.
        Bundle newer = new Bundle(snapshot);
        // ver + 1 is accepted. The original snapshot is then older and is rejected.
        newer.putLong("ver", snapshot.getLong("ver") + 1);
        newer.putString("uid_n", IdentityStore.encrypt("43"));
        assertTrue(IdentityStore.applySync(app, newer));
        assertEquals(43, IdentityStore.getUid(app));
        assertEquals("rid", IdentityStore.getRegisterId(app));
        assertFalse(IdentityStore.applySync(app, snapshot));
        assertEquals(43, IdentityStore.getUid(app));

        // Invalid: ready without a complete credential, unknown state, no state.
        Bundle invalid = new Bundle(newer);
        // ver 99 would be the newest, so the rejections below come from content alone.
        invalid.putLong("ver", 99);
        invalid.putString("rid_n", "");
        assertFalse(IdentityStore.applySync(app, invalid));
        invalid.putString("rid_n", snapshot.getString("rid_n"));
        invalid.putInt("state", 1);
        assertFalse(IdentityStore.applySync(app, invalid));
        assertFalse(IdentityStore.applySync(app, new Bundle()));
        assertEquals(43, IdentityStore.getUid(app));

        // A cleared state from a new owner lifetime (other token) is taken whatever its version.
        Bundle cleared = new Bundle();
        cleared.putInt("state", 4);
        cleared.putLong("ver", 1);
        // A different owner token makes ver 1 acceptable even though it is lower.
        cleared.putLong("owner_token", snapshot.getLong("owner_token") + 2);
        assertTrue(IdentityStore.applySync(app, cleared));
        assertFalse(IdentityStore.hasCredential(app));
    }

    @Test
    public void requestSyncReachesOwnerRefresh() {
        // Registers the receiver, so a sync request and identity pushes reach this process.
        MessageDispatcher.getInstance().register(app);
        assertTrue(IdentityStore.commitRegister(app, 42, "pwd", "rid", "dev"));
        // Delivers the broadcast that the commit queued.
        shadowOf(Looper.getMainLooper()).idle();

        // Another process, with the owner running, asks for a sync when it reads (throttled).
        asOtherProcess();
        ActivityManager.RunningAppProcessInfo owner = new ActivityManager.RunningAppProcessInfo();
        owner.processName = app.getPackageName();
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(owner));
        shadowOf(app).clearBroadcastIntents();
        assertEquals(42, IdentityStore.getUid(app));
        // A second read inside the throttle window sends nothing, so the count stays at 1.
        IdentityStore.getUid(app);
        assertEquals(1, shadowOf(app).getBroadcastIntents().size());
        assertEquals(app.getPackageName(), shadowOf(app).getBroadcastIntents().get(0).getPackage());
        // After 5 s the next read sends a second request.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        IdentityStore.getUid(app);
        assertEquals(2, shadowOf(app).getBroadcastIntents().size());

        // The owner changes the identity; its push is not delivered to the other process here.
        ShadowApplication.setProcessName(app.getPackageName());
        assertTrue(IdentityStore.commitRegister(app, 43, "pwd", "rid", "dev"));
        shadowOf(Looper.getMainLooper()).idle();
        asOtherProcess();
        // Still 42, because the owner's push was not delivered here.
        assertEquals(42, IdentityStore.getUid(app));

        // A sync request delivered in the owner makes refresh push the identity...
        ShadowApplication.setProcessName(app.getPackageName());
        shadowOf(app).clearBroadcastIntents();
        MessageDispatcher.getInstance().requestSync();
        // Runs just the delivered request, which makes refresh broadcast the identity.
        shadowOf(Looper.getMainLooper()).runOneTask();
        Bundle pushed = lastIdentityBroadcast();
        assertNotNull(pushed);
        assertEquals("43", IdentityStore.decrypt(pushed.getString("uid_n")));
        // ...which the other process's receiver applies.
        asOtherProcess();
        // Delivers the pushed broadcast to the receiver, now running as the other process.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(43, IdentityStore.getUid(app));
    }

    @Test
    public void unregisteredPushSendsAuthFalse() {
        JCommonHelper.syncAuthState(true);
        assertTrue(SDKStateManager.getInstance().isAuthorized());
        // The unregistered flag makes a later syncAuthState(true) report false until it is
        // cleared.
        assertTrue(PushRegisterStateStore.setUnregistered(app, true));
        JCommonHelper.syncAuthState(true);
        assertFalse(SDKStateManager.getInstance().isAuthorized());
        PushRegisterStateStore.setUnregistered(app, false);
        JCommonHelper.syncAuthState(true);
        assertTrue(SDKStateManager.getInstance().isAuthorized());
    }

    @Test
    public void enableConfigControlPersistsPerProcess() throws Exception {
        JCommonHelper.DataCollectorApi api = JCommonHelper.DataCollectorApi.getInstance(app);
        assertFalse(api.isConfigControl());
        api.enableConfigControl();
        assertTrue(api.isConfigControl());
        // The flag is stored in a preferences file named per package.
        String file = "cn.jiguang.sdk.common.core_middle_common_" + app.getPackageName();
        assertTrue(app.getSharedPreferences(file, Context.MODE_PRIVATE).getBoolean("load_config", false));

        // Read back by the next start of this process, not by another process.
        set(JCommonHelper.DataCollectorApi.class, "instance", null);
        assertTrue(JCommonHelper.DataCollectorApi.getInstance(app).isConfigControl());
        asOtherProcess();
        set(JCommonHelper.DataCollectorApi.class, "instance", null);
        assertFalse(JCommonHelper.DataCollectorApi.getInstance(app).isConfigControl());
    }
}
