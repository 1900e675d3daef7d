package cn.jiguang.commons.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Build;
import android.provider.Settings;

import java.util.TimeZone;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.jiguang.util.ContextHolder;

@RunWith(RobolectricTestRunner.class)
public class DataCollectionStrategyTest {
    private final DataCollectionStrategy strategy = new DataCollectionStrategy();
    private final DataBus bus = DataBus.getInstance();
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ContextHolder.setContext(app);
        DataManagerTest.clearBus();
        // A fixed Android id makes source reads of 1001 predictable.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5");
    }

    @Test
    public void strategiesOneAndTwoServeThePostedValueFirst() throws Exception {
        // 1: memory, then the stored copy, then the source.
        bus.post(1001, "posted-id");
        assertEquals("posted-id", strategy.fetch(1001, false));
        DataManagerTest.clearBus();
        // With memory cleared, the stored copy under data_1001 still answers.
        assertEquals("posted-id", strategy.fetch(1001, false));
        // Removing the stored copy forces a read from the source.
        CollectTimeStore.getInstance().remove("data_1001");
        assertEquals("a1b2c3d4e5", strategy.fetch(1001, false));
        // The source result was posted back.
        assertEquals("a1b2c3d4e5", bus.getStored(1001));
        assertEquals("a1b2c3d4e5", bus.getBackup(1001));

        // 2: memory, then the snapshot, then the source.
        bus.post(1013, "posted-model");
        assertEquals("posted-model", strategy.fetch(1013, false));
        DataManagerTest.clearBus();
        assertEquals("posted-model", strategy.fetch(1013, false));
        CollectTimeStore.getInstance().remove("data_1013");
        assertEquals(Build.MODEL, strategy.fetch(1013, false));
    }

    @Test
    public void strategiesThreeAndFourReadTheSourceFirstThenTheMemoryEntry() throws Exception {
        // 3: source first, even with a posted value.
        bus.post(1026, "posted-tz");
        // Strategy 3 ignores the posted value while the source gives one.
        assertEquals(TimeZone.getDefault().getID(), strategy.fetch(1026, false));
        // 3: no active network makes the source null; the memory entry answers, and without one null.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertNull(strategy.fetch(1504, false));
        bus.post(1504, "1");
        assertEquals("1", strategy.fetch(1504, false));

        // 4: source first.
        bus.post(1022, new JSONArray().put("posted.app"));
        JSONArray apps = new JSONArray();
        for (PackageInfo info : app.getPackageManager().getInstalledPackages(0)) apps.put(info.packageName);
        // JSONArray has no value equality, so the text forms are compared.
        assertEquals(apps.toString(), String.valueOf(strategy.fetch(1022, false)));
        // 4: location without permission is null; the posted fix is the fallback.
        assertNull(strategy.fetch(1502, false));
        LocationInfo fix = new LocationInfo();
        fix.latitude = 31.2;
        bus.post(1502, fix);
        assertSame(fix, strategy.fetch(1502, false));
    }

    @Test
    public void initState3BlocksUnlessDisabledOrCommand() {
        // init_state 3 blocks plain fetches, including reads through DataManager.
        CollectTimeStore.getInstance().putInt("init_state", 3);
        assertNull(strategy.fetch(1013, false));
        assertNull(DataManager.getInstance().getValue(1001, false));
        // Command mode skips the block and the caches: the source answers.
        bus.post(1001, "posted-id");
        assertEquals("a1b2c3d4e5", strategy.fetch(1001, true));
        assertEquals(Build.MODEL, strategy.fetch(1013, true));

        // With the block switch off, state 3 no longer blocks.
        CollectTimeStore.getInstance().putBoolean("init_state_block_enable", false);
        assertEquals(Build.MODEL, strategy.fetch(1013, false));
        CollectTimeStore.getInstance().putBoolean("init_state_block_enable", true);
        // State 2 does not block.
        CollectTimeStore.getInstance().putInt("init_state", 2);
        assertEquals(Build.MODEL, strategy.fetch(1013, false));
    }

    @Test
    public void oaidOfOnlyZerosAndDashesIsNotServed() {
        // An id made only of zeros and dashes is treated as absent. A value with any other
        // character is served.
        bus.post(1900, "00000000-0000-0000-0000-000000000000");
        assertNull(strategy.fetch(1900, false));
        assertNull(DataManager.getInstance().getValue(1900, false));
        bus.post(1900, "5f1c-0a2b");
        assertEquals("5f1c-0a2b", strategy.fetch(1900, false));
    }
}
