package cn.jiguang.commons.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.jiguang.jcommon.JCommonHelper;
import cn.jiguang.util.ContextHolder;

/**
 * Runs under Robolectric so that permissions and LocationManager are shadows. The test can grant
 * or deny the permissions, and the listeners the helper registers show up in shadowOf(lm).
 */
@RunWith(RobolectricTestRunner.class)
public class LocationHelperTest {
    private static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;
    private static final String NETWORK = LocationManager.NETWORK_PROVIDER;
    private static final String PASSIVE = LocationManager.PASSIVE_PROVIDER;
    private static final String GPS = LocationManager.GPS_PROVIDER;
    /**
     * The helper keeps its last fix in CollectTimeStore under this key. store() writes JSON with
     * lat, lng, fetch and time here.
     */
    private static final String STORE_KEY = "loc_gps_cache";
    /**
     * One day in milliseconds, 86,400,000. A stored fix older than this is purged.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private Application app;
    private LocationManager lm;
    /**
     * Every helper a test builds is shut down in tearDown, so no listener or pending request runs
     * on into the next test.
     */
    private final List<LocationHelper> helpers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ContextHolder.setContext(app);
        shadowOf(app).grantPermissions(FINE);
        lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(NETWORK, true);
        // With gps off, requests go to the network provider, or to passive once a fix is cached.
        shadowOf(lm).setProviderEnabled(GPS, false);
        Bundle state = new Bundle();
        state.putBoolean("push_state", true); // true in the bundle clears the push state
        SDKStateManager.getInstance().saveFromBundle(state);
        // Clears the holder so that getInstance builds a helper bound to this test's application.
        resetSingleton();
    }

    @After
    public void tearDown() throws Exception {
        // Helpers are shut down first. A helper still running could post a fix to DataBus during
        // the next test.
        for (LocationHelper h : helpers) h.shutdown();
        Bundle state = new Bundle();
        // Puts foreground back to false, because one test sets it to true.
        state.putBoolean("isForeground", false);
        SDKStateManager.getInstance().saveFromBundle(state);
        resetSingleton();
    }

    @Test
    public void requestLocationDeliversCachesStoresAndPostsFix() throws Exception {
        LocationHelper h = helper();
        Result cb = new Result();
        h.requestLocation(true, cb);
        // The request is registered asynchronously. A location simulated before the listener
        // exists reaches nobody.
        awaitRequest(NETWORK);
        shadowOf(lm).simulateLocation(fix(NETWORK, 31.2, 121.5, 20f, 0));

        LocationInfo got = cb.await();
        assertEquals(31.2, got.latitude, 0);
        assertEquals(NETWORK, got.provider);
        assertEquals(121.5, h.loadCachedLocation().longitude, 0);
        assertEquals(31.2, ((LocationInfo) DataBus.getInstance().getStored(1502)).latitude, 0);
        // The listener is removed once the fix is delivered.
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());

        // With the stored copy gone and no permission, the fix still comes from memory.
        CollectTimeStore.getInstance().remove(STORE_KEY);
        shadowOf(app).denyPermissions(FINE);
        Result mem = new Result();
        h.requestLocation(true, mem);
        assertEquals(31.2, mem.await().latitude, 0);
    }

    @Test
    public void getOrRequestLocationMissRefreshesThenHitServesGps2() throws Exception {
        // 1502's config (fg 0) lets an unforced refresh run only in the foreground.
        Bundle state = new Bundle();
        state.putBoolean("isForeground", true);
        SDKStateManager.getInstance().saveFromBundle(state);
        LocationHelper h = LocationHelper.getInstance(); // built afresh for this test's context
        helpers.add(h);

        assertNull(h.getOrRequestLocation());
        awaitRequest(NETWORK); // the miss started a background refresh
        Result done = new Result();
        h.requestLocation(false, done); // joins the refresh in flight
        shadowOf(lm).simulateLocation(fix(NETWORK, 39.9, 116.4, 15f, 0));
        assertEquals(39.9, done.await().latitude, 0);

        assertEquals(116.4, h.getOrRequestLocation().longitude, 0);
        Bundle gps = JCommonHelper.getGps2();
        assertNotNull(gps);
        assertEquals(39.9, gps.getDouble("lat"), 0);
        assertEquals(NETWORK, gps.getString("provider"));

        // The hit started another refresh (passive once a fix is cached); let it finish.
        Result again = new Result();
        h.requestLocation(false, again);
        awaitRequest(PASSIVE);
        shadowOf(lm).simulateLocation(fix(NETWORK, 40.0, 116.5, 15f, 0));
        assertEquals(40.0, again.await().latitude, 0);
    }

    @Test
    public void withoutPermissionCallbackGetsStoredFix() throws Exception {
        shadowOf(app).denyPermissions(FINE);
        store(22.5, 114.1, System.currentTimeMillis(), System.currentTimeMillis());
        Result cb = new Result();
        helper().requestLocation(true, cb);
        assertEquals(22.5, cb.await().latitude, 0);

        CollectTimeStore.getInstance().remove(STORE_KEY);
        Result none = new Result();
        helper().requestLocation(true, none);
        assertNull(none.await());
    }

    @Test
    public void shutdownDropsQueuedCallbacks() throws Exception {
        store(10, 20, System.currentTimeMillis(), System.currentTimeMillis());
        Object before = DataBus.getInstance().getStored(1502);
        LocationHelper h = helper();
        Result cb = new Result();
        h.requestLocation(true, cb);
        awaitRequest(NETWORK);

        h.shutdown();
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
        // The released request falls back to the stored fix and posts it, well before the 5 s
        // network timeout; the dropped callback never hears of it.
        for (int i = 0; i < 300 && DataBus.getInstance().getStored(1502) == before; i++) {
            Thread.sleep(10);
        }
        assertEquals(10, ((LocationInfo) DataBus.getInstance().getStored(1502)).latitude, 0);
        // Gives the callback a 300 ms window in which it must not fire.
        assertFalse(cb.done.await(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void storedFixOlderThanADayOrAtZeroIsPurged() throws Exception {
        LocationHelper h = helper();
        long now = System.currentTimeMillis();
        // fetch time wins over the fix time; the fix time counts when fetch is missing
        long[][] stale = {{now - DAY - 60000, now}, {0, now - DAY - 60000}};
        for (long[] times : stale) {
            store(30, 120, times[0], times[1]);
            assertNull(h.loadCachedLocation());
            assertNull(CollectTimeStore.getInstance().getString(STORE_KEY, null));
        }
        // A fix at 0, 0 is dropped even when it is fresh.
        store(0, 0, now, now);
        assertNull(h.loadCachedLocation());
        assertNull(CollectTimeStore.getInstance().getString(STORE_KEY, null));

        // Fetch is missing and the fix time is 23 h 59 min old, which is still inside a day, so it
        // is served.
        store(30, 120, 0, now - DAY + 60000);
        assertEquals(30, h.loadCachedLocation().latitude, 0);
    }

    @Test
    public void memoryFixIsServedFor40Seconds() throws Exception {
        shadowOf(app).denyPermissions(FINE);
        // The permission is denied, so no provider is asked. A fix 30 s old is inside the 40 s
        // window; one 41 s old is outside.
        assertEquals(30, fromMemory(System.currentTimeMillis() - 30000).latitude, 0);
        assertNull(fromMemory(System.currentTimeMillis() - 41000));
    }

    @Test
    public void timedOutRequestFallsBackToBestLastKnownFix() throws Exception {
        LocationHelper h = helper();
        Result first = new Result();
        h.requestLocation(true, first);
        awaitRequest(NETWORK);
        shadowOf(lm).simulateLocation(fix(NETWORK, 1, 1, 10f, 0));
        first.await();

        // Candidates in provider order: network is older but more accurate than passive and wins;
        // gps is newer but 250 m less accurate than network and loses.
        shadowOf(lm).setProviderEnabled(GPS, true);
        // Ages are passive 30 s, network 100 s and gps 20 s. Accuracies are 100 m, 50 m and 300 m.
        shadowOf(lm).setLastKnownLocation(PASSIVE, fix(PASSIVE, 2, 2, 100f, 30000));
        shadowOf(lm).setLastKnownLocation(NETWORK, fix(NETWORK, 3, 3, 50f, 100000));
        shadowOf(lm).setLastKnownLocation(GPS, fix(GPS, 4, 4, 300f, 20000));
        Result cb = new Result();
        // cb.await allows 5 s, which leaves room for the 2 s passive timeout.
        h.requestLocation(true, cb); // waits on passive (cached fix exists) for its 2 s timeout
        LocationInfo best = cb.await();
        assertEquals(NETWORK, best.provider);
        assertEquals(3, best.latitude, 0);
    }

    /**
     * The fix a helper serves from memory once its stored copy is gone: the first call promotes
     * the stored fix (fetched now, fix time as given), the second finds no stored copy.
     */
    private LocationInfo fromMemory(long fixTime) throws Exception {
        store(30, 120, System.currentTimeMillis(), fixTime);
        LocationHelper h = helper();
        Result first = new Result();
        h.requestLocation(true, first);
        assertNotNull(first.await());
        CollectTimeStore.getInstance().remove(STORE_KEY);
        Result second = new Result();
        h.requestLocation(true, second);
        return second.await();
    }

    private LocationHelper helper() {
        // Built directly rather than through the holder, so each call gives a helper with no fix
        // in memory.
        LocationHelper h = new LocationHelper((byte) 0);
        helpers.add(h);
        return h;
    }

    private static void resetSingleton() throws Exception {
        // The holder has no reset method. The field name must match its private field.
        Field f = LocationHelperHolder.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }

    private void awaitRequest(String provider) throws InterruptedException {
        // Polls for up to 3 s (300 × 10 ms), then fails with the provider's name.
        for (int i = 0; i < 300 && shadowOf(lm).getLocationUpdateListeners(provider).isEmpty(); i++) {
            Thread.sleep(10);
        }
        assertFalse("no request on " + provider,
                shadowOf(lm).getLocationUpdateListeners(provider).isEmpty());
    }

    private static Location fix(String provider, double lat, double lng, float acc, long ageMs) {
        Location l = new Location(provider);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(acc);
        // The fix time is set ageMs before now, so ageMs 30000 gives a fix 30 s old.
        l.setTime(System.currentTimeMillis() - ageMs);
        return l;
    }

    private static void store(double lat, double lng, long fetch, long time) throws Exception {
        JSONObject json = new JSONObject().put("lat", lat).put("lng", lng)
                .put("fetch", fetch).put("time", time);
        CollectTimeStore.getInstance().putString(STORE_KEY, json.toString());
    }

    private static final class Result implements LocationResultListener {
        final CountDownLatch done = new CountDownLatch(1);
        /**
         * Volatile, because onResult may run on the helper's thread rather than the test thread.
         */
        volatile LocationInfo value;

        @Override
        public void onResult(LocationInfo location) {
            value = location;
            done.countDown();
        }

        LocationInfo await() throws InterruptedException {
            // Fails after 5 s without a call. Returns null when the helper reported no fix.
            assertTrue("no callback", done.await(5, TimeUnit.SECONDS));
            return value;
        }
    }
}
