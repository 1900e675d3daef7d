package cn.jiguang.commons.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.io.File;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;

import cn.jiguang.log.Logger;
import cn.jiguang.util.ContextHolder;

/**
 * Reads one datum from the device by its id and posts a valid result to DataBus.
 */
@SuppressLint({"MissingPermission", "HardwareIds"})
public final class DataSource {
    private static final String TAG = "DataSource";
    private static final DataSource INSTANCE = new DataSource();

    private static final String[] SU_PATHS = {
            "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sd/xbin/su",
            "/system/bin/failsafe/su", "/data/local/su", "/data/local/xbin/su", "/data/local/bin/su"
    };

    private DataSource() {
    }

    public static DataSource getInstance() {
        return INSTANCE;
    }

    /**
     * The datum for {@code scd}, or null when it cannot be read (SecurityException, missing
     * service, or an id read by an outside service).
     */
    public Object fetch(int scd, boolean cmd, Object... params) {
        Object value;
        try {
            value = read(scd, ContextHolder.getContext());
        } catch (SecurityException e) {
            Logger.warn(TAG, "src:" + scd + ",denied:" + e.getMessage());
            value = null;
        }
        Logger.info(TAG, "src:" + scd + ",cmd=" + cmd + ",null=" + (value == null));
        if (DataValidator.isValid(value)) {
            DataBus.getInstance().post(scd, value);
        }
        return value;
    }

    private static Object read(int scd, Context ctx) {
        switch (scd) {
            case 1001:
                return Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
            case 1002:
                return Build.BRAND;
            case 1007:
                return Build.FINGERPRINT;
            case 1009:
                return Locale.getDefault().getLanguage();
            case 1010: {
                WifiInfo info = wifiInfo(ctx);
                return info != null ? info.getMacAddress() : null;
            }
            case 1011:
                return Build.MANUFACTURER;
            case 1013:
                return Build.MODEL;
            case 1014:
                return Build.VERSION.RELEASE;
            case 1015:
                return Build.PRODUCT;
            case 1017: {
                DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
                return dm.widthPixels + "*" + dm.heightPixels;
            }
            case 1019:
                return Build.DISPLAY;
            case 1020: {
                // Diagonal in inches.
                DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
                double w = dm.widthPixels / dm.xdpi;
                double h = dm.heightPixels / dm.ydpi;
                return String.format(Locale.US, "%.1f", Math.sqrt(w * w + h * h));
            }
            case 1022: {
                JSONArray apps = new JSONArray();
                for (PackageInfo info : ctx.getPackageManager().getInstalledPackages(0)) {
                    apps.put(info.packageName);
                }
                return apps;
            }
            case 1026:
                return TimeZone.getDefault().getID();
            case 1032:
                return String.valueOf(System.currentTimeMillis() - SystemClock.elapsedRealtime());
            case 1502:
                return LocationHelper.getInstance().getOrRequestLocation();
            case 1504: {
                ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
                return info != null ? String.valueOf(info.getType()) : null;
            }
            case 1506: {
                TelephonyManager tm = telephony(ctx);
                return tm != null ? tm.getNetworkOperator() : null;
            }
            case 1601: {
                WifiInfo info = wifiInfo(ctx);
                return info != null ? info.getBSSID() : null;
            }
            case 1608: {
                WifiInfo info = wifiInfo(ctx);
                return info != null ? info.getSSID() : null;
            }
            case 2001:
                return Build.getRadioVersion();
            case 2004: {
                TelephonyManager tm = telephony(ctx);
                return tm != null ? tm.getDeviceId() : null;
            }
            case 2005: {
                TelephonyManager tm = telephony(ctx);
                return tm != null ? tm.getSubscriberId() : null;
            }
            case 2500:
                for (String path : SU_PATHS) {
                    if (new File(path).exists()) return true;
                }
                return false;
            default:
                // 1029 (ncid box), 1900 (OAID) and 1901 (GAID) come from outside services.
                return null;
        }
    }

    private static WifiInfo wifiInfo(Context ctx) {
        WifiManager wm = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
        return wm != null ? wm.getConnectionInfo() : null;
    }

    private static TelephonyManager telephony(Context ctx) {
        return (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
    }
}
