package cn.jiguang.commons.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.jiguang.jcommon.JCommonHelper;
import cn.jiguang.util.ContextHolder;

/**
 * The controller's state lives in a singleton that may outlive a test, so each test uses ids no
 * other test checks with the frequency or count flags.
 */
@RunWith(RobolectricTestRunner.class)
public class DataCollectionControllerTest {
    /**
     * This is a process-wide singleton, so its state is shared with every other test in the run.
     */
    private final DataCollectionController controller = DataCollectionController.getInstance();

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        ContextHolder.setContext(app);
        // Start in the background. foregroundFlagAndCountLimit switches to the foreground, and
        // that state outlives the test.
        JCommonHelper.syncForegroundState(false);
    }

    /**
     * Pushes a user config bundle whose key selects the disable or enable list for the given ids.
     */
    private static void userConfig(String key, int... ids) {
        Bundle bundle = new Bundle();
        bundle.putIntArray(key, ids);
        JCommonHelper.syncUserConfig(bundle);
    }

    @Test
    public void isConfigEnableAnswersFromShippedConfigAndUserFilter() {
        // 1013 is enabled by the shipped config.
        assertTrue(JCommonHelper.isConfigEnabled(1013));
        assertFalse("absent id is disabled", JCommonHelper.isConfigEnabled(4242));

        userConfig(JCommonHelper.DISABLE_DATA, 1013);
        // Re-enable 1013 in finally so the shared singleton does not leave it disabled for later
        // tests.
        try {
            assertFalse(JCommonHelper.isConfigEnabled(1013));
            assertFalse(JCommonHelper.isConfigEnabledQuick(1013));
            assertTrue("req=false skips the user filter", JCommonHelper.isConfigEnableBasic(1013, false));
            assertFalse(controller.checkCollect(1013, true));
        } finally {
            userConfig(JCommonHelper.ENABLE_DATA, 1013);
        }
        assertTrue(JCommonHelper.isConfigEnabled(1013));
    }

    @Test
    public void controllerChecksTopicsAndDelays() {
        assertEquals(1022, DataCollectionController.topicToConfigId("app_list"));
        assertEquals(-1, DataCollectionController.topicToConfigId("nope"));
        assertEquals(86400000L, DataCollectionController.getTopicInterval("app_list"));
        assertEquals(0L, DataCollectionController.getTopicInterval("nope"));

        // The cold delay of 1022 (60 s) is added once per tag.
        assertEquals(65000L, controller.calcTaskDelay("delay_tag", 1022, 5000));
        // A second call with the same tag adds only the base delay.
        assertEquals(5000L, controller.calcTaskDelay("delay_tag", 1022, 5000));
        // An id with no config adds no cold delay.
        assertEquals(5000L, controller.calcTaskDelay("other_tag", 4242, 5000));

        assertTrue(controller.checkCollect(1014, false));
        assertFalse(controller.checkCollect(4242, false));
        assertTrue("command mode skips the config", controller.checkCollect(4242, true));

        assertTrue("never collected", controller.shouldCollectTopic("app_list", System.currentTimeMillis()));
        assertFalse(controller.shouldCollectTopic("nope", System.currentTimeMillis()));
    }

    @Test
    public void getConfigAndSyncCountReturnShippedEntry() throws Exception {
        JSONObject config = JCommonHelper.getConfig(1022);
        assertEquals(60000L, config.getLong("cold_delay"));
        assertEquals(86400000L, config.getLong("freq_limit"));
        assertEquals(200L, JCommonHelper.getSyncCount(1022));
        assertNull(JCommonHelper.getConfig(4242));
        assertEquals(0L, JCommonHelper.getSyncCount(4242));
    }

    @Test
    public void frequencyRules() {
        // 0: no limit
        assertTrue(JCommonHelper.isConfigEnable(1015, false, false, false, true, false));
        // A second call right away is still allowed.
        assertTrue(JCommonHelper.isConfigEnable(1015, false, false, false, true, false));
        // -1: once per process
        assertTrue(JCommonHelper.isConfigEnable(1032, false, false, false, true, false));
        // The first allow used up the single call for this process. 1032 must therefore not be
        // checked this way by any other test.
        assertFalse(JCommonHelper.isConfigEnable(1032, false, false, false, true, false));
        // positive: minimum gap (1601: 60 s) since the last allow
        assertTrue(JCommonHelper.isConfigEnable(1601, false, false, false, true, false));
        assertFalse(JCommonHelper.isConfigEnable(1601, false, false, false, true, false));
        // The fifth flag turns the frequency check off, so the earlier allow no longer counts.
        assertTrue("frequency off", JCommonHelper.isConfigEnable(1601, false, false, false, false, false));
    }

    @Test
    public void foregroundFlagAndCountLimit() {
        // 1502: foreground only, count limit 10; 1011: background allowed.
        assertFalse(JCommonHelper.isConfigEnable(1502, false, false, true, false, false));
        assertTrue(JCommonHelper.isConfigEnable(1011, false, false, true, false, false));
        assertTrue("foreground off", JCommonHelper.isConfigEnable(1502, false, false, false, false, false));
        JCommonHelper.syncForegroundState(true);
        assertTrue(JCommonHelper.isConfigEnable(1502, false, false, true, false, false));

        // Each allowed call counts, so ten calls use up 1502's limit of 10.
        for (int i = 0; i < 10; i++) {
            assertTrue(JCommonHelper.isConfigEnabledWithForeground(1502, true));
        }
        assertFalse("count limit reached", JCommonHelper.isConfigEnabledWithForeground(1502, true));
        assertTrue("count off", JCommonHelper.isConfigEnabledWithForeground(1502, false));
    }

    @Test
    public void rppIsMeasuredFromRegisterTime() {
        // 2004: RPP one day; 1106: weekly minimum; 1019: no RPP.
        assertTrue(JCommonHelper.isConfigEnabled(1019));
        assertFalse("no rtime stored", JCommonHelper.isConfigEnabled(2004));
        assertTrue("RPP off", JCommonHelper.isConfigEnable(2004, true, false, false, false, false));

        JCommonHelper.onRegister(7L, "pwd", "rid");
        assertTrue(SDKStateManager.getRtime() > 0);
        // A registration made just now is younger than 2004's one-day RPP.
        assertFalse(JCommonHelper.isConfigEnabled(2004));

        // Registered 25 hours ago, then 8 days ago (the module reads the wall clock).
        long now = System.currentTimeMillis();
        // 25 hours is past 2004's one day but short of 1106's seven days.
        CollectTimeStore.getInstance().putLong("rtime", now - Duration.ofHours(25).toMillis());
        assertTrue(JCommonHelper.isConfigEnabled(2004));
        assertFalse(JCommonHelper.isConfigEnabled(1106));
        CollectTimeStore.getInstance().putLong("rtime", now - Duration.ofDays(8).toMillis());
        assertTrue(JCommonHelper.isConfigEnabled(1106));
    }

    @Test
    public void topicIntervalFromLastCollect() {
        long now = System.currentTimeMillis();
        BaseCollector.setLastCollectTime("app_list", now - 86400000L);
        // The gap is exactly 86400000 ms, which is not yet due. One more millisecond is.
        assertFalse("equal to the limit", controller.shouldCollectTopic("app_list", now));
        assertTrue(controller.shouldCollectTopic("app_list", now + 1));
        BaseCollector.setLastCollectTime("app_list", now + 86400001L);
        // A last collect time in the future does not block the topic.
        assertTrue("clock moved back", controller.shouldCollectTopic("app_list", now));
    }
}
