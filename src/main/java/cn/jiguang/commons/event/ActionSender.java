package cn.jiguang.commons.event;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import cn.jiguang.commons.location.CollectTimeStore;
import cn.jiguang.commons.location.ConfigManager;
import cn.jiguang.commons.location.DataCollectionController;
import cn.jiguang.commons.location.DataCollectionScheduler;
import cn.jiguang.commons.location.DataManager;
import cn.jiguang.commons.location.LocationHelper;
import cn.jiguang.commons.location.LocationInfo;
import cn.jiguang.commons.location.SDKStateManager;
import cn.jiguang.commons.location.UserFilter;
import cn.jiguang.ipc.MessageDispatcher;
import cn.jiguang.log.Logger;
import cn.jiguang.util.ContextHolder;

/**
 * Routes the numbered events of JCommonHelper into the collection module, and hands what the
 * module sends out to every registered callback.
 */
public final class ActionSender {
    private static final String TAG = "ActionSender";

    private static final List<EventCallback> callbacks = new CopyOnWriteArrayList<>();

    /**
     * Ids and keys of the device getters answered by event 21.
     */
    private static final int[] DEVICE_IDS = {1001, 1002, 1007, 1009, 1010, 1011, 1013, 1014, 1015,
            1017, 1019, 1020, 1026, 2001, 2004, 2005, 2500};
    private static final String[] DEVICE_KEYS = {"androidId", "brand", "fingerprint", "language", "mac",
            "manufacturer", "model", "osVersionName", "product", "resolution", "romVersion", "screenSize",
            "timeZone", "baseBand", "imei", "imsi", "rootState"};

    private ActionSender() {
    }

    public static void addCallback(EventCallback callback) {
        callbacks.add(callback);
    }

    public static void sendReport(JSONObject report) {
        for (EventCallback callback : callbacks) {
            callback.sendReport(report);
        }
    }

    public static void sendBundle(Bundle bundle) {
        for (EventCallback callback : callbacks) {
            callback.sendBundle(bundle);
        }
    }

    public static Object sendEvent(Context ctx, int id, String name, Bundle extra, Object... params) {
        if (ContextHolder.getContext() == null && ctx != null) {
            ContextHolder.setContext(ctx);
        }
        try {
            return route(ctx, id, name, extra, params);
        } catch (JSONException e) {
            Logger.warn(TAG, "event " + id + " json err:" + e.getMessage());
            return null;
        }
    }

    private static Object route(Context ctx, int id, String name, Bundle extra, Object... params) throws JSONException {
        switch (id) {
            case 10:
            case 13:
                SDKStateManager.getInstance().saveFromBundle(extra);
                return null;
            case 11:
                SDKStateManager.getInstance().saveFromBundle(extra);
                UserFilter.getInstance().update(extra);
                return null;
            case 12:
                SDKStateManager.getInstance().saveFromBundle(extra);
                // The register time is the reference of the RPP window; the first one is kept.
                if (CollectTimeStore.getInstance().getLong("rtime", 0L) == 0L) {
                    CollectTimeStore.getInstance().putLong("rtime", System.currentTimeMillis());
                }
                return null;
            case 14:
                return DataManager.getInstance().getValue((Integer) params[0],
                        params.length > 1 && (Boolean) params[1]);
            case 16:
                sendCommand(extra);
                return null;
            case 17:
                try {
                    return ctx.getPackageManager().getPackageInfo((String) params[0], (Integer) params[1]);
                } catch (PackageManager.NameNotFoundException e) {
                    return null;
                }
            case 18:
                return DataCollectionController.getInstance().checkAllConditions((Integer) params[0],
                        (Boolean) params[1], (Boolean) params[2], (Boolean) params[3], (Boolean) params[4],
                        (Boolean) params[5]);
            case 19:
                return toBundle(LocationHelper.getInstance().getOrRequestLocation());
            case 20:
                return getPackageNames(ctx, true, 0);
            case 21:
                JSONObject info = new JSONObject();
                for (int i = 0; i < DEVICE_IDS.length; i++) {
                    info.put(DEVICE_KEYS[i], DataManager.getInstance().getValue(DEVICE_IDS[i], (Boolean) params[0]));
                }
                return info;
            case 22:
                return getPackageNames(ctx, (Boolean) params[0], (Integer) params[1]);
            case 23:
                ContextHolder.setContext(ctx);
                MessageDispatcher.getInstance().register(ctx);
                DataCollectionScheduler.getInstance().start();
                return null;
            case 24:
                return ConfigManager.getInstance().getConfigJson((Integer) params[0]);
            case 27:
                Intent battery = ctx.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                if (battery == null) return null;
                int status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                JSONObject charge = new JSONObject();
                charge.put("isCharging", status == BatteryManager.BATTERY_STATUS_CHARGING
                        || status == BatteryManager.BATTERY_STATUS_FULL);
                charge.put("plugged", battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1));
                return charge;
            default:
                // 15, 25 and 26 have no receiver in this module.
                Logger.debug(TAG, "event " + id + " not handled, action:" + name);
                return null;
        }
    }

    /**
     * Collects the ids of the bundle's int array "scd" in command mode and reports each value.
     */
    private static void sendCommand(Bundle extra) throws JSONException {
        int[] ids = extra == null ? null : extra.getIntArray("scd");
        if (ids == null) return;
        for (int scd : ids) {
            if (!DataCollectionController.getInstance().checkCollect(scd, true)) continue;
            Object value = DataManager.getInstance().getValue(scd, true);
            if (value == null) continue;
            JSONObject report = new JSONObject();
            report.put(String.valueOf(scd), value);
            SDKStateManager.getInstance().reportState(report, "cmd");
        }
    }

    private static Bundle toBundle(LocationInfo info) {
        if (info == null) return null;
        Bundle bundle = new Bundle();
        bundle.putDouble("lat", info.latitude);
        bundle.putDouble("lng", info.longitude);
        bundle.putDouble("acc", info.accuracy);
        bundle.putDouble("alt", info.altitude);
        bundle.putDouble("bearing", info.bearing);
        bundle.putDouble("speed", info.speed);
        bundle.putLong("time", info.time);
        bundle.putLong("fetch", info.fetchTime);
        bundle.putString("provider", info.provider != null ? info.provider : "");
        bundle.putBoolean("mock", info.mock);
        return bundle;
    }

    /**
     * Package names of the installed apps; system apps only when includeAll.
     */
    private static List<String> getPackageNames(Context ctx, boolean includeAll, int flags) {
        List<String> names = new ArrayList<>();
        for (PackageInfo pkg : ctx.getPackageManager().getInstalledPackages(flags)) {
            if (!includeAll && pkg.applicationInfo != null
                    && (pkg.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                continue;
            }
            names.add(pkg.packageName);
        }
        return names;
    }
}
