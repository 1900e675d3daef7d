package cn.jiguang.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.jiguang.commons.location.DataCollectionScheduler;
import cn.jiguang.commons.location.LocationHelper;
import cn.jiguang.commons.location.LocationInfo;
import cn.jiguang.commons.location.SDKStateManager;
import cn.jiguang.identity.IdentityStore;
import cn.jiguang.jcommon.JCommonHelper;

/**
 * A host app's part, run under Robolectric: each call's result is printed. Not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class HostApp {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();

        // The host app's manifest holds the app key as application meta-data.
        Bundle meta = new Bundle();
        meta.putString("APP_KEY", "demo-app-key");
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData = meta;
        app.getApplicationInfo().metaData = meta;
        // The device: location permission and a network fix.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(31.23);
        fix.setLongitude(121.47);
        fix.setAccuracy(20f);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(fix);

        JCommonHelper.init(app);
        System.out.println("init: scheduler running=" + DataCollectionScheduler.getInstance().isRunning());
        JCommonHelper.initServerConfig(app);
        System.out.println("initServerConfig: appKey=" + SDKStateManager.getAppKey()
                + ", jversion=" + SDKStateManager.getJVersionName());
        JCommonHelper.onRegister(10001L, "demo-password", "demo-reg-id");
        System.out.println("onRegister: uid=" + SDKStateManager.getInstance().getUid()
                + ", regId=" + SDKStateManager.getRegId());
        JCommonHelper.onLogin(System.currentTimeMillis() + 60000L);
        System.out.println("onLogin: server time (s)=" + SDKStateManager.getInstance().getCurrentServerTime());

        System.out.println("model=" + JCommonHelper.getModel2() + ", brand=" + JCommonHelper.getBrand2()
                + ", os=" + JCommonHelper.getOsVersionName2() + ", resolution=" + JCommonHelper.getResolutione2()
                + ", timeZone=" + JCommonHelper.getTimeZone2() + ", language=" + JCommonHelper.getLanguage2());
        System.out.println("getConfig(1022)=" + JCommonHelper.getConfig(1022));
        System.out.println("isConfigEnable(1013)="
                + JCommonHelper.isConfigEnable(1013, true, true, false, false, false));

        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<LocationInfo> result = new AtomicReference<>();
        LocationHelper.getInstance().requestLocation(true, location -> {
            result.set(location);
            done.countDown();
        });
        boolean answered = done.await(30, TimeUnit.SECONDS);
        LocationInfo loc = result.get();
        System.out.println("requestLocation: answered=" + answered + ", " + (loc == null ? "null"
                : loc.latitude + "," + loc.longitude + " acc=" + loc.accuracy + " via " + loc.provider));

        boolean committed = IdentityStore.commitRegister(app, 10001L, "demo-password", "demo-reg-id",
                "demo-device-id");
        System.out.println("commitRegister: " + committed);
        System.out.println("identity: uid=" + IdentityStore.getUid(app) + ", regId=" + IdentityStore.getRegisterId(app)
                + ", password=" + IdentityStore.getPassword(app) + ", deviceId=" + IdentityStore.getDeviceId(app)
                + ", registerTime=" + IdentityStore.getRegisterTime(app)
                + ", hasCredential=" + IdentityStore.hasCredential(app));
    }
}
