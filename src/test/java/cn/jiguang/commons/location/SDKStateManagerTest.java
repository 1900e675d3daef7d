package cn.jiguang.commons.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.jiguang.commons.event.EventCallback;
import cn.jiguang.jcommon.JCommonHelper;
import cn.jiguang.util.ContextHolder;

/**
 * Checks that the JCommonHelper sync and lifecycle calls reach SDKStateManager and the keys it
 * persists.
 */
@RunWith(RobolectricTestRunner.class)
public class SDKStateManagerTest {
    private SDKStateManager state;

    @Before
    public void setUp() {
        ContextHolder.setContext(RuntimeEnvironment.getApplication());
        // SDKStateManager is a shared singleton. Each test starts from push and auth state synced
        // with true.
        JCommonHelper.syncPushState(true);
        JCommonHelper.syncAuthState(true);
        state = SDKStateManager.getInstance();
    }

    @Test
    public void syncCallsChangeTheState() {
        // syncPushState(false) makes isPushState true and true clears it. This is the same
        // inversion as "push_state" in the setUp bundle of the location tests.
        JCommonHelper.syncPushState(false);
        assertTrue(state.isPushState());
        JCommonHelper.syncPushState(true);
        assertFalse(state.isPushState());

        JCommonHelper.syncAuthState(false);
        assertFalse(state.isAuthorized());
        JCommonHelper.syncAuthState(true);
        assertTrue(state.isAuthorized());

        JCommonHelper.syncForegroundState(true);
        assertTrue(state.isForeground());
        JCommonHelper.syncForegroundState(false);
        assertFalse(state.isForeground());

        JCommonHelper.syncChannel("ch1");
        JCommonHelper.syncInitState(2);
        assertEquals("ch1", CollectTimeStore.getInstance().getString("KEY_CHANNEL", ""));
        // Channel and init state are persisted in CollectTimeStore under KEY_CHANNEL and
        // init_state.
        assertEquals(2, CollectTimeStore.getInstance().getInt("init_state", -1));
    }

    @Test
    public void registerAndLoginSetIdentityRtimeAndServerTime() throws Exception {
        // The server offset is cached in memory; clear what an earlier test may have left.
        for (String name : new String[]{"serverTime", "loginTime"}) {
            // The names must match SDKStateManager's private fields. A zero makes the next login
            // compute the offset afresh.
            Field f = SDKStateManager.class.getDeclaredField(name);
            f.setAccessible(true);
            f.setLong(state, 0L);
        }
        JCommonHelper.onRegister(42L, "pw", "rid");
        assertEquals(42L, state.getUid());
        assertEquals("rid", SDKStateManager.getRegId());
        assertEquals("pw", SDKStateManager.getPassword());
        assertTrue(SDKStateManager.getRtime() > 0);

        // A stored register time is kept.
        CollectTimeStore.getInstance().putLong("rtime", 5L);
        JCommonHelper.onRegister(43L, "pw", "rid2");
        assertEquals(5L, SDKStateManager.getRtime());
        assertEquals(43L, state.getUid());

        long serverTs = System.currentTimeMillis() + 3600000L;
        JCommonHelper.onLogin(serverTs);
        // Server time is in seconds. With serverTs one hour ahead, the result is about (now +
        // 3,600,000) / 1000, and the delta of 2 covers seconds elapsed.
        assertEquals(serverTs / 1000, state.getCurrentServerTime(), 2);
    }

    @Test
    public void reportsAndActionsReachTheCallbackOutsidePushState() throws Exception {
        final List<JSONObject> reports = new ArrayList<>();
        final List<Bundle> bundles = new ArrayList<>();
        JCommonHelper.ActionDispatcher.addCallback(new EventCallback() {
            @Override
            public void sendReport(JSONObject report) {
                reports.add(report);
            }

            @Override
            public void sendBundle(Bundle bundle) {
                bundles.add(bundle);
            }
        });

        state.reportState(new JSONObject().put("k", 1), "app_list");
        assertEquals(1, reports.size());
        assertEquals("app_list", reports.get(0).getString("type"));
        // The sent report carries the type plus an added "it" field.
        assertTrue(reports.get(0).has("it"));
        SDKStateManager.sendAction(null, "act");
        assertEquals("act", bundles.get(0).getString("action"));

        // With push state on, reports are dropped, so the count stays at 1.
        JCommonHelper.syncPushState(false);
        state.reportState(new JSONObject().put("k", 2), "t");
        assertEquals(1, reports.size());
    }
}
