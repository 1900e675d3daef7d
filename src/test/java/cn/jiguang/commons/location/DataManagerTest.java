package cn.jiguang.commons.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowWifiInfo;

import cn.jiguang.jcommon.JCommonHelper;
import cn.jiguang.jcommon.JCommonHelper.DataCollectorApi;
import cn.jiguang.util.ContextHolder;

@RunWith(RobolectricTestRunner.class)
public class DataManagerTest {
    private Application app;
    private String resolution;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ContextHolder.setContext(app);
        clearBus();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5");
        ShadowBuild.setRadioVersion("baseband-7");
        DisplayMetrics dm = app.getResources().getDisplayMetrics();
        // Width*height in pixels, the form served for 1017 and getResolutione2.
        resolution = dm.widthPixels + "*" + dm.heightPixels;
    }

    /** DataBus is a process singleton: start each test with no memory entries. */
    static void clearBus() throws Exception {
        // Reflects on the private field "entries". Renaming it breaks every test that calls
        // clearBus.
        Field f = DataBus.class.getDeclaredField("entries");
        f.setAccessible(true);
        ((Map<?, ?>) f.get(DataBus.getInstance())).clear();
    }

    @Test
    public void deviceGettersGiveTheDeviceValues() throws Exception {
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setMacAddress("aa:bb:cc:dd:ee:ff");
        shadowOf(wifi).setBSSID("11:22:33:44:55:66");
        shadowOf(wifi).setSSID("home");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setNetworkOperator("46001");
        shadowOf(tm).setDeviceId("860000000000001");
        shadowOf(tm).setSubscriberId("460010000000001");
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        shadowOf(app.getPackageManager()).installPackage(other);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        DisplayMetrics dm = app.getResources().getDisplayMetrics();
        // Screen sides in inches are pixels over dpi. The getter gives the diagonal to one
        // decimal; for example, sides of 3 and 4 inches give "5.0".
        double w = dm.widthPixels / dm.xdpi, h = dm.heightPixels / dm.ydpi;

        assertEquals(Build.BRAND, JCommonHelper.getBrand2());
        assertEquals(Build.MODEL, JCommonHelper.getModel2());
        assertEquals(resolution, JCommonHelper.getResolutione2());
        assertEquals("a1b2c3d4e5", JCommonHelper.getAndroidId2());
        assertEquals(TimeZone.getDefault().getID(), JCommonHelper.getTimeZone2());
        assertFalse(JCommonHelper.getRootState2());
        // 2500 read through the generic getter comes back as a boxed Boolean.
        assertEquals(Boolean.FALSE, JCommonHelper.getData(2500));
        assertEquals(Build.FINGERPRINT, JCommonHelper.getFingerprint2());
        assertEquals(Locale.getDefault().getLanguage(), JCommonHelper.getLanguage2());
        assertEquals(Build.MANUFACTURER, JCommonHelper.getManufacturer2());
        assertEquals(Build.VERSION.RELEASE, JCommonHelper.getOsVersionName2());
        assertEquals(Build.PRODUCT, JCommonHelper.getProduct2());
        assertEquals(Build.DISPLAY, JCommonHelper.getRomVersion2());
        assertEquals(String.format(Locale.US, "%.1f", Math.sqrt(w * w + h * h)), JCommonHelper.getScreenSize2());
        assertEquals("baseband-7", JCommonHelper.getBaseBand2());
        assertEquals("aa:bb:cc:dd:ee:ff", JCommonHelper.getMac2());
        assertEquals("11:22:33:44:55:66", JCommonHelper.getLocalBssid2());
        // Compared with wifi.getSSID() rather than "home", since that getter may wrap the name in
        // quotes.
        assertEquals(wifi.getSSID(), JCommonHelper.getLocalSsid2());
        // The argument is the default, which is used only when the read fails.
        assertEquals(String.valueOf(cm.getActiveNetworkInfo().getType()), JCommonHelper.getIntNetworkType2("x"));
        assertEquals("46001", JCommonHelper.getNetworkOperator2("x"));
        assertEquals("860000000000001", JCommonHelper.getImei2("x"));
        assertEquals("460010000000001", JCommonHelper.getImsi2("x"));
        long boot = System.currentTimeMillis() - SystemClock.elapsedRealtime();
        // First boot is now minus uptime. The 5000 ms tolerance covers the gap between the two
        // clock reads.
        assertEquals(boot, Long.parseLong(JCommonHelper.getFirstBoot2("x")), 5000);

        JSONArray apps = JCommonHelper.getJsonArrayData();
        JSONArray expected = new JSONArray();
        for (PackageInfo info : app.getPackageManager().getInstalledPackages(0)) expected.put(info.packageName);
        assertEquals(expected.toString(), apps.toString());
        assertTrue(apps.toString().contains("com.example.other"));

        // Served by outside services that are not rebuilt.
        assertNull(JCommonHelper.getNcidBox2());
        assertEquals("", JCommonHelper.getOaid2());
        assertEquals("", JCommonHelper.getGaid2());
    }

    @Test
    public void imeiWithoutPermissionGivesTheDefault() {
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setDeviceId("860000000000001");
        shadowOf(tm).setReadPhoneStatePermission(false);
        assertEquals("none", JCommonHelper.getImei2("none"));
        // A refused read leaves no memory entry under 2004.
        assertNull(DataBus.getInstance().getEntry(2004));
    }

    @Test
    public void apiVariantsAndDataCollectorApiSides() throws Exception {
        // init_state 3 blocks the plain path; the flagged (command) path still reads the device.
        CollectTimeStore.getInstance().putInt("init_state", 3);
        // Under state 3 the plain path gives an empty string instead of the model.
        assertEquals("", JCommonHelper.getModel2());
        assertEquals(Build.MODEL, JCommonHelper.getModelApi());
        assertEquals(Build.MANUFACTURER, JCommonHelper.getManufacturerApi2());

        Field f = DataCollectorApi.class.getDeclaredField("instance");
        f.setAccessible(true);
        // Clear the singleton so the next getInstance builds an api with config control off.
        f.set(null, null);
        DataCollectorApi api = DataCollectorApi.getInstance(app);
        assertFalse(api.isConfigControl());
        assertEquals("baseband-7", api.getBaseBand3());
        assertEquals(resolution, api.getResolutione3());
        assertEquals("a1b2c3d4e5", api.getAndroidId3());

        api.enableConfigControl();
        assertTrue(api.isConfigControl());
        assertEquals("", api.getBaseBand3());
        // With config control on and state 3, reads give their empty forms; resolution becomes
        // 0*0.
        assertEquals("0*0", api.getResolutione3());
        assertEquals("", api.getAndroidId3());
        // State 1 lifts the block even with config control on.
        CollectTimeStore.getInstance().putInt("init_state", 1);
        assertEquals("baseband-7", api.getBaseBand3());
        assertEquals(resolution, api.getResolutione3());
        assertEquals("a1b2c3d4e5", api.getAndroidId3());
    }

    @Test
    public void dataManagerReadsServedAndUnknownIds() {
        DataManager dm = DataManager.getInstance();
        Map<Integer, Boolean> req = new HashMap<>();
        req.put(1013, false);
        req.put(1002, true);
        req.put(9999, false);
        Map<Integer, Object> map = dm.getDataMap(req);
        // Unknown id 9999 is left out, so two entries remain.
        assertEquals(2, map.size());
        assertEquals(Build.MODEL, map.get(1013));
        assertEquals(Build.BRAND, map.get(1002));
        assertTrue(dm.getDataMap(null).isEmpty());

        map = dm.getDataMapByIds(new HashSet<>(Arrays.asList(1017, 1900, 9999)));
        assertEquals(2, map.size());
        assertEquals(resolution, map.get(1017));
        // 1900 is kept with a null value, unlike an unknown id.
        assertTrue(map.containsKey(1900));
        assertNull(map.get(1900));
        assertTrue(dm.getDataMapByIds(new HashSet<Integer>()).isEmpty());

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        assertEquals(cm.getActiveNetworkInfo().getType(), dm.getInt(1504, true, -5));
        // Both a value that is not an int and an unknown id give the default.
        assertEquals(-5, dm.getInt(1013, true, -5));
        assertEquals(-5, dm.getInt(9999, true, -5));

        assertEquals(resolution, dm.getString(1017, false));
        // The Boolean under 2500 is returned as its text.
        assertEquals("false", dm.getString(2500, false));
        assertNull(dm.getString(9999, false));

        // 1022 holds a JSONArray, which is not a List, so getList gives null.
        assertNull(dm.getList(1022, false));
        assertNull(dm.getList(9999, false));

        JSONArray apps = dm.getObject(JSONArray.class, 1022, false);
        assertTrue(apps.toString().contains(app.getPackageName()));
        assertEquals(Boolean.FALSE, dm.getObject(Boolean.class, 2500, false));
        // A type mismatch gives null rather than throwing.
        assertNull(dm.getObject(Boolean.class, 1013, false));
        assertNull(dm.getObject(String.class, 9999, false));
    }
}
