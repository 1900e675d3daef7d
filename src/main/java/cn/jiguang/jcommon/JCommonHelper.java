/*
 * Wraps a numbered-event channel: each public method picks an event id, optionally adds a Bundle
 * and extra parameters, and sends them through ActionDispatcher to ActionSender.sendEvent. Getters
 * check the type of the returned Object and fall back to null, an empty string, a fixed string or
 * a caller default when the type is wrong or anything is thrown, so these calls never throw. Most
 * state setters put one key into a new Bundle and send it on event 11. initServerConfig does its
 * work at most once, registering a callback before it sends the config event. DataCollectorApi is
 * a singleton that chooses between two fetch paths using a persisted flag.
 */
package cn.jiguang.jcommon;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.text.TextUtils;

import cn.jiguang.config.ConfigKeys;
import cn.jiguang.base.ExceptionLogger;
import cn.jiguang.util.ContextHolder;
import cn.jiguang.commons.event.ActionSender;
import cn.jiguang.commons.event.EventCallback;
import cn.jiguang.identity.PushRegisterStateStore;
import cn.jiguang.identity.PrefKey;
import cn.jiguang.identity.PrefStore;
import cn.jiguang.util.AppKeyUtils;
import cn.jiguang.util.ProcessChecker;
import cn.jiguang.log.Logger;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @Description: JCommon解耦，对JCommon方法的封装
 */
public class JCommonHelper {

    /**
     * syncChannel uses this as the Bundle key. These fields are not final, so reassigning one
     * changes the key that is sent from then on.
     */
    public static String KEY_CHANNEL = "KEY_CHANNEL";
    public static String ENABLE_DATA = "ENABLE_DATA";
    public static String DISABLE_DATA = "DISABLE_DATA";
    public static String KEY_PLATFORM_TYPE = "KEY_PLATFORM_TYPE";
    public static String KEY_PLATFORM_REGID = "KEY_PLATFORM_REGID";
    /**
     * Starts false. Only initServerConfig sets it, through compareAndSet, and nothing shown here
     * resets it, so the one-time setup can happen only once per loaded class.
     */
    private static AtomicBoolean initialized = new AtomicBoolean();

    /**
     * Ignores its argument and always returns 0.
     */
    public static long getDefaultLong(String s) {
        return 0;
    }

    /**
     * Has an empty body, so calling it has no effect.
     */
    public static void placeholder(String s) {
    }

    /**
     * Sends event 20 with no Bundle or parameters. Any List is accepted and cast without checking
     * its elements. A null or non-List result is logged and gives null.
     */
    public static List<String> getAppPackageNames2() {
        try {
            // getData cannot be used here, because it always sends event 14. This call goes to
            // event 20 directly.
            Object result = ActionDispatcher.invoke(20, null, null);
            if (result instanceof List) {
                return (List<String>) result;
            }
            Logger.i("JCommonHelper", "getAppPackageNames() returned non-List object: " + result);
            return null;
        } catch (Throwable e) {
            ExceptionLogger.log(e, new StringBuilder("Exception in getAppPackageNames: "), "JCommonHelper");
            return null;
        }
    }

    /**
     * Fetches data id 1029 through getData. It returns the value only when it is a JSONObject and
     * otherwise returns null.
     */
    public static JSONObject getNcidBox2() {
        try {
            Object result = getData(1029);
            if (result instanceof JSONObject) {
                return (JSONObject) result;
            }
            Logger.i("JCommonHelper", "getNcidBox() returned non-JSONObject object: " + result);
            return null;
        } catch (Throwable e) {
            ExceptionLogger.log(e, new StringBuilder("Exception in getNcidBox: "), "JCommonHelper");
            return null;
        }
    }

    /**
     * Sends event 14 with the single parameter 1022, which is the same request getData(1022) would
     * send. Unlike the other getters, a null or non-JSONArray result returns null without logging.
     */
    public static JSONArray getJsonArrayData() {
        try {
            Object result = ActionDispatcher.invoke(14, null, null, 1022);
            if (result == null) {
                return null;
            } else {
                if (!(result instanceof JSONArray)) {
                    return null;
                }
                return (JSONArray) result;
            }
        } catch (Throwable e) {
            ExceptionLogger.log(e, new StringBuilder("Exception in sendAction: "), "JCommonHelper");
            return null;
        }
    }

    /**
     * The cast is unchecked at compile time. If the result is some other type, the
     * ClassCastException lands in the catch and the method returns null. A null result passes
     * through the cast and is also returned as null.
     */
    public static PackageInfo getPackageInfo(String pkgName, int flags) {
        try {
            return (PackageInfo) ActionDispatcher.invoke(17, null, null, pkgName, flags);
        } catch (Throwable e) {
            ExceptionLogger.log(e, new StringBuilder("Exception in getPackageInfo: "), "JCommonHelper");
            return null;
        }
    }

    /**
     * Shared path for most getters: event 14 carries the data id as its only parameter. It returns
     * the raw Object, or null after logging if the dispatch throws.
     */
    public static Object getData(int eventId) {
        try {
            return ActionDispatcher.invoke(14, null, null, eventId);
        } catch (Throwable e) {
            ExceptionLogger.log(e, new StringBuilder("Exception in getData: "), "JCommonHelper");
            return null;
        }
    }

    /**
     * Uses the flagged path for id 1013. getModel2 asks for the same id through getData, which
     * sends no flag, so the two can get different answers from the receiver.
     */
    public static String getModelApi() {
        try {
            Object result = getDataWithFlag(1013, true);
            if (result instanceof String) {
                return (String) result;
            }
            Logger.i("JCommonHelper", "getModel() returned non-String object: " + result);
            return "";
        } catch (Throwable e) {
            ExceptionLogger.log(e, new StringBuilder("Exception in getModel: "), "JCommonHelper");
            return "";
        }
    }

    /**
     * The fallback is the string "0", not an empty string. Callers that parse the result therefore
     * get a number even when the lookup fails.
     */
    public static String getScreenSize2() {
        try {
            Object result = getData(1020);
            if (result instanceof String) {
                return (String) result;
            }
            Logger.i("JCommonHelper", "getScreenSize() returned non-String object: " + result);
            return "0";
        } catch (Throwable e) {
            ExceptionLogger.log(e, new StringBuilder("Exception in getScreenSize: "), "JCommonHelper");
            return "0";
        }
    }

    /**
     * The receiver must return a JSONObject. When isCharging is false or missing, optBoolean gives
     * false and the result is -1. Otherwise the "plugged" value is returned, or -1 when that key
     * is missing. Example: {"isCharging":true,"plugged":2} gives 2, and
     * {"isCharging":false,"plugged":2} gives -1. defaultValue is used only for a non-JSONObject
     * result or a throw.
     */
    public static int getChargedStatus2(int defaultValue) {
        try {
            Object result = ActionDispatcher.invoke(27, null, null);
            if (result instanceof JSONObject) {
                JSONObject jSONObject = (JSONObject) result;
                // The -1 from this branch does not depend on defaultValue. Callers cannot tell
                // "not charging" from a failure unless they pass a default other than -1.
                if (!jSONObject.optBoolean("isCharging")) {
                    return -1;
                }
                return jSONObject.optInt("plugged", -1);
            }
            Logger.i("JCommonHelper", "getChargedStatus() returned non-Integer object: " + result);
            return defaultValue;
        } catch (Throwable e) {
            ExceptionLogger.log(e, new StringBuilder("Exception in getChargedStatus: "), "JCommonHelper");
            return defaultValue;
        }
    }

    public static String getLocalBssid2() {
        try {
            Object result = getData(1601);
            if (result instanceof String) {
                return (String) result;
            }
            Logger.i("JCommonHelper", "getLocalBssid() returned non-String object: " + result);
            return "";
        } catch (Throwable e) {
            ExceptionLogger.log(e, new StringBuilder("Exception in getLocalBssid: "), "JCommonHelper");
            return "";
        }
    }

    /**
     * The fallback "0*0" keeps the width*height shape, so code that splits the result on '*' still
     * gets two parts when the lookup fails.
     */
    public static String getResolutione2() {
        try {
            Object result = getData(1017);
            if (result instanceof String) {
                return (String) result;
            }
            Logger.i("JCommonHelper", "getResolutione() returned non-String object: " + result);
            return "0*0";
        } catch (Throwable e) {
            ExceptionLogger.log(e, new StringBuilder("Exception in getResolutione: "), "JCommonHelper");
            return "0*0";
        }
    }

    public static String getFingerprint2() {
        try {
            Object result = getData(1007);
            if (result instanceof String) {
                return (String) result;
            }
            Logger.i("JCommonHelper", "getFingerprint() returned non-String object: " + result);
            return "";
        } catch (Throwable e) {
            ExceptionLogger.log(e, new StringBuilder("Exception in getFingerprint: "), "JCommonHelper");
            return "";
        }
    }

    public static String getProduct2() {
        try {
            Object result = getData(1015);
            if (result instanceof String) {
                return (String) result;
            }
            Logger.i("JCommonHelper", "getProduct() returned non-String object: " + result);
            return "";
        } catch (Throwable e) {
            ExceptionLogger.log(e, new StringBuilder("Exception in getProduct: "), "JCommonHelper");
            return "";
        }
    }

    public static String getMac2() {
        try {
            Object result = getData(1010);
            if (result instanceof String) {
                return (String) result;
            }
            Logger.i("JCommonHelper", "getMac() returned non-String object: " + result);
            return "";
        } catch (Throwable e) {
            ExceptionLogger.log(e, new StringBuilder("Exception in getMac: "), "JCommonHelper");
            return "";
        }
    }

    /**
     * Only a Boolean result is unboxed. A null, a string such as "true", or a failure all count as
     * false.
     */
    public static boolean getRootState2() {
        try {
            Object result = getData(2500);
            if (result instanceof Boolean) {
                return (Boolean) result;
            }
            Logger.i("JCommonHelper", "getRootState() returned non-Boolean object: " + result);
            return false;
        } catch (Throwable e) {
            ExceptionLogger.log(e, new StringBuilder("Exception in getRootState: "), "JCommonHelper");
            return false;
        }
    }

    public static String getAndroidId2() {
        try {
            Object result = getData(1001);
            if (result instanceof String) {
                return (String) result;
            }
            Logger.i("JCommonHelper", "getAndroidId() returned non-String object: " + result);
            return "";
        } catch (Throwable e) {
            ExceptionLogger.log(e, new StringBuilder("Exception in getAndroidId: "), "JCommonHelper");
            return "";
        }
    }

    public static String getOsVersionName2() {
        try {
            Object result = getData(1014);
            if (result instanceof String) {
                return (String) result;
            }
            Logger.i("JCommonHelper", "getOsVersionName() returned non-String object: " + result);
            return "";
        } catch (Throwable e) {
            ExceptionLogger.log(e, new StringBuilder("Exception in getOsVersionName: "), "JCommonHelper");
            return "";
        }
    }

    public static String getTimeZone2() {
        try {
            Object result = getData(1026);
            if (result instanceof String) {
                return (String) result;
            }
            Logger.i("JCommonHelper", "getTimeZone() returned non-String object: " + result);
            return "";
        } catch (Throwable e) {
            ExceptionLogger.log(e, new StringBuilder("Exception in getTimeZone: "), "JCommonHelper");
            return "";
        }
    }

    public static String getManufacturer2() {
        try {
            Object result = getData(1011);
            if (result instanceof String) {
                return (String) result;
            }
            Logger.i("JCommonHelper", "getManufacturer() returned non-String object: " + result);
            return "";
        } catch (Throwable e) {
            ExceptionLogger.log(e, new StringBuilder("Exception in getManufacturer: "), "JCommonHelper");
            return "";
        }
    }

    /**
     * Same id as getManufacturer2, but sent through getDataWithFlag with true. The receiver
     * decides what the extra flag changes.
     */
    public static String getManufacturerApi2() {
        try {
            Object result = getDataWithFlag(1011, true);
            if (result instanceof String) {
                return (String) result;
            }
            Logger.i("JCommonHelper", "getManufacturerApi() returned non-String object: " + result);
            return "";
        } catch (Throwable e) {
            ExceptionLogger.log(e, new StringBuilder("Exception in getManufacturerApi: "), "JCommonHelper");
            return "";
        }
    }

    public static String getLanguage2() {
        try {
            Object result = getData(1009);
            if (result instanceof String) {
                return (String) result;
            }
            Logger.i("JCommonHelper", "getLanguage() returned non-String object: " + result);
            return "";
        } catch (Throwable e) {
            ExceptionLogger.log(e, new StringBuilder("Exception in getLanguage: "), "JCommonHelper");
            return "";
        }
    }

    public static String getBrand2() {
        try {
            Object result = getData(1002);
            if (result instanceof String) {
                return (String) result;
            }
            Logger.i("JCommonHelper", "getBrand() returned non-String object: " + result);
            return "";
        } catch (Throwable e) {
            ExceptionLogger.log(e, new StringBuilder("Exception in getBrand: "), "JCommonHelper");
            return "";
        }
    }

    public static String getRomVersion2() {
        try {
            Object result = getData(1019);
            if (result instanceof String) {
                return (String) result;
            }
            Logger.i("JCommonHelper", "getRomVersion() returned non-String object: " + result);
            return "";
        } catch (Throwable e) {
            ExceptionLogger.log(e, new StringBuilder("Exception in getRomVersion: "), "JCommonHelper");
            return "";
        }
    }

    public static String getOaid2() {
        try {
            Object result = getData(1900);
            if (result instanceof String) {
                return (String) result;
            }
            Logger.i("JCommonHelper", "getOaid() returned non-String object: " + result);
            return "";
        } catch (Throwable e) {
            ExceptionLogger.log(e, new StringBuilder("Exception in getOaid: "), "JCommonHelper");
            return "";
        }
    }

    public static String getGaid2() {
        try {
            Object result = getData(1901);
            if (result instanceof String) {
                return (String) result;
            }
            Logger.i("JCommonHelper", "getGaid() returned non-String object: " + result);
            return "";
        } catch (Throwable e) {
            ExceptionLogger.log(e, new StringBuilder("Exception in getGaid: "), "JCommonHelper");
            return "";
        }
    }

    /**
     * Sends event 19 with one parameter, false. A non-Bundle result, including null, is logged and
     * gives null.
     */
    public static Bundle getGps2() {
        try {
            Object result = ActionDispatcher.invoke(19, null, null, false);
            if (result instanceof Bundle) {
                return (Bundle) result;
            }
            Logger.i("JCommonHelper", "getGps() returned non-Bundle object: " + result);
            return null;
        } catch (Throwable e) {
            ExceptionLogger.log(e, new StringBuilder("Exception in getGps: "), "JCommonHelper");
            return null;
        }
    }

    /**
     * Like getData, but adds a second parameter after the id. The parameter array is {eventId,
     * flag}, and the receiver tells the two paths apart by that extra element.
     */
    public static Object getDataWithFlag(int eventId, boolean flag) {
        try {
            return ActionDispatcher.invoke(14, null, null, eventId, flag);
        } catch (Throwable e) {
            ExceptionLogger.log(e, new StringBuilder("Exception in getData: "), "JCommonHelper");
            return null;
        }
    }

    public static String getModel2() {
        try {
            Object result = getData(1013);
            if (result instanceof String) {
                return (String) result;
            }
            Logger.i("JCommonHelper", "getModel() returned non-String object: " + result);
            return "";
        } catch (Throwable e) {
            ExceptionLogger.log(e, new StringBuilder("Exception in getModel: "), "JCommonHelper");
            return "";
        }
    }

    /**
     * Unlike the fixed-fallback getters, the caller chooses what comes back on a wrong type or a
     * throw. getImeiOrEmpty passes "".
     */
    public static String getImei2(String defaultValue) {
        try {
            Object result = getData(2004);
            if (result instanceof String) {
                return (String) result;
            }
            Logger.i("JCommonHelper", "getImei() returned non-String object: " + result);
            return defaultValue;
        } catch (Throwable e) {
            ExceptionLogger.log(e, new StringBuilder("Exception in getImei: "), "JCommonHelper");
            return defaultValue;
        }
    }

    public static String getFirstBoot2(String defaultValue) {
        try {
            Object result = getData(1032);
            if (result instanceof String) {
                return (String) result;
            }
            Logger.i("JCommonHelper", "getFirstBoot() returned non-String object: " + result);
            return defaultValue;
        } catch (Throwable e) {
            ExceptionLogger.log(e, new StringBuilder("Exception in getFirstBoot: "), "JCommonHelper");
            return defaultValue;
        }
    }

    public static String getLocalSsid2() {
        try {
            Object result = getData(1608);
            if (result instanceof String) {
                return (String) result;
            }
            Logger.i("JCommonHelper", "getLocalSsid() returned non-String object: " + result);
            return "";
        } catch (Throwable e) {
            ExceptionLogger.log(e, new StringBuilder("Exception in getLocalSsid: "), "JCommonHelper");
            return "";
        }
    }

    /**
     * Returns the value only when it is a String. Any other type, including a number, falls back
     * to defaultValue.
     */
    public static String getIntNetworkType2(String defaultValue) {
        try {
            Object result = getData(1504);
            if (result instanceof String) {
                return (String) result;
            }
            Logger.i("JCommonHelper", "getIntNetworkType() returned non-Integer object: " + result);
            return defaultValue;
        } catch (Throwable e) {
            ExceptionLogger.log(e, new StringBuilder("Exception in getIntNetworkType: "), "JCommonHelper");
            return defaultValue;
        }
    }

    /**
     * A non-JSONObject result makes the cast throw, so the method logs and returns null.
     * getSyncCount relies on that null to fall back to 0.
     */
    public static JSONObject getConfig(int configId) {
        try {
            JSONObject result = (JSONObject) ActionDispatcher.invoke(24, null, null, configId);
            Logger.debug("JCommonHelper", "getConfig: " + result);
            return result;
        } catch (Throwable e) {
            ExceptionLogger.log(e, new StringBuilder("Exception in getConfig: "), "JCommonHelper");
            return null;
        }
    }

    /**
     * The params array is passed straight on as invoke's varargs, so it is not wrapped in another
     * array. The receiver sees the caller's parameters as they are.
     */
    public static Object sendAction(Bundle bundle, Object... params) {
        try {
            return ActionDispatcher.invoke(26, null, bundle, params);
        } catch (Throwable e) {
            ExceptionLogger.log(e, new StringBuilder("Exception in sendAction: "), "JCommonHelper");
            return null;
        }
    }

    public static String getImsi2(String defaultValue) {
        try {
            Object result = getData(2005);
            if (result instanceof String) {
                return (String) result;
            }
            Logger.i("JCommonHelper", "getImsi() returned non-String object: " + result);
            return defaultValue;
        } catch (Throwable e) {
            ExceptionLogger.log(e, new StringBuilder("Exception in getImsi: "), "JCommonHelper");
            return defaultValue;
        }
    }

    /**
     * Sends the caller's Bundle unchanged on event 16, and returns no result. Failures are only
     * logged.
     */
    public static void sendCommand(Bundle bundle) {
        try {
            Logger.debug("JCommonHelper", "cm");
            ActionDispatcher.invoke(16, null, bundle);
        } catch (Throwable e) {
            ExceptionLogger.log(e, new StringBuilder("Exception in cm: "), "JCommonHelper");
        }
    }

    /**
     * All sync* methods share event 11 and differ only in the Bundle key they set. The receiver
     * learns which state changed from the key that is present.
     */
    public static void syncAuthState(boolean isAuth) {
        try {
            // Push 已被反注册时，强制将 auth 状态置为 false 后再同步给 JCommon
            if (isAuth && PushRegisterStateStore.isUnregistered(ContextHolder.getContext())) {
                Logger.debug("JCommonHelper", "syncAuthState: push unregistered, force auth=false to jcommon");
                isAuth = false;
            }
            Bundle bundle = new Bundle();
            bundle.putBoolean("auth", isAuth);
            ActionDispatcher.invoke(11, null, bundle);
        } catch (Throwable e) {
            ExceptionLogger.log(e, new StringBuilder("Exception in syncAuthState: "), "JCommonHelper");
        }
    }

    public static String getNetworkOperator2(String defaultValue) {
        try {
            Object result = getData(1506);
            if (result instanceof String) {
                return (String) result;
            }
            Logger.i("JCommonHelper", "getNetworkOperator() returned non-String object: " + result);
            return defaultValue;
        } catch (Throwable e) {
            ExceptionLogger.log(e, new StringBuilder("Exception in getNetworkOperator: "), "JCommonHelper");
            return defaultValue;
        }
    }

    public static String getBaseBand2() {
        try {
            Object result = getData(2001);
            if (result instanceof String) {
                return (String) result;
            }
            Logger.i("JCommonHelper", "getBaseBand() returned non-String object: " + result);
            return "";
        } catch (Throwable e) {
            ExceptionLogger.log(e, new StringBuilder("Exception in getBaseBand: "), "JCommonHelper");
            return "";
        }
    }

    /**
     * An empty or null app key returns before the one-time flag is touched, so a later call with a
     * valid key can still do the setup.
     */
    public static void initServerConfig(Context ctx) {
        try {
            Logger.debug("JCommonHelper", "initServerConfig");
            String appKey = AppKeyUtils.getAppKey(ctx);
            if (TextUtils.isEmpty(appKey)) {
                Logger.i("JCommonHelper", "initServerConfig appKey: " + appKey);
                return;
            }
            // 第一次调用时初始化
            if (initialized.compareAndSet(false, true)) {
                // The flag is set before the callback is registered and the config request is
                // sent, so a later call skips both steps even if either of them throws inside its
                // own try block. The check and the set are one step, so only one thread passes.
                addCallback(new ActionCallback());
                // Passes the caller's context on, instead of the one ContextHolder holds, because
                // initServerConfigImpl uses invokeWithContext.
                initServerConfigImpl(ctx, appKey, ConfigKeys.JVERSION_NAME, ConfigKeys.JVERSION);
            }
        } catch (Throwable e) {
            ExceptionLogger.log(e, new StringBuilder("Exception in initServerConfig: "), "JCommonHelper");
        }
    }

    public static void syncPushState(boolean state) {
        try {
            Logger.debug("JCommonHelper", "syncPushState:" + state);
            Bundle bundle = new Bundle();
            bundle.putBoolean("push_state", state);
            ActionDispatcher.invoke(11, null, bundle);
        } catch (Throwable e) {
            ExceptionLogger.log(e, new StringBuilder("Exception in syncPushState: "), "JCommonHelper");
        }
    }

    /**
     * forceRefresh is sent as the only parameter of event 21. A JSONObject result is logged at
     * debug level and returned, and anything else gives null.
     */
    public static JSONObject getDeviceInfo2(boolean forceRefresh) {
        try {
            Object result = ActionDispatcher.invoke(21, null, null, forceRefresh);
            if (result instanceof JSONObject) {
                Logger.debug("JCommonHelper", "getDeviceInfo: " + result);
                return (JSONObject) result;
            }
            Logger.i("JCommonHelper", "getDeviceInfo() returned non-JSONObject object: " + result);
            return null;
        } catch (Throwable e) {
            ExceptionLogger.log(e, new StringBuilder("Exception in getDeviceInfo: "), "JCommonHelper");
            return null;
        }
    }

    /**
     * Sends both arguments as parameters of event 22. A null result and a non-List result both
     * return null, and only a throw is logged.
     */
    public static List<String> getAppList(boolean includeAll, int flags) {
        try {
            Object result = ActionDispatcher.invoke(22, null, null, includeAll, flags);
            if (result == null) {
                return null;
            }
            if (result instanceof List) {
                return (List<String>) result;
            }
            return null;
        } catch (Throwable e) {
            ExceptionLogger.log(e, new StringBuilder("Exception in getAppList: "), "JCommonHelper");
            return null;
        }
    }

    /**
     * Passes the Bundle on event 15 with no parameters, and discards any result.
     */
    public static void sendSi(Bundle bundle) {
        try {
            Logger.debug("JCommonHelper", "si");
            ActionDispatcher.invoke(15, null, bundle);
        } catch (Throwable e) {
            ExceptionLogger.log(e, new StringBuilder("Exception in si: "), "JCommonHelper");
        }
    }

    /**
     * The server timestamp goes under the key "serverTime" on event 13.
     */
    public static void onLogin(long serverTs) {
        try {
            Logger.debug("JCommonHelper", "onLogin");
            Bundle bundle = new Bundle();
            bundle.putLong("serverTime", serverTs);
            ActionDispatcher.invoke(13, null, bundle);
        } catch (Throwable e) {
            ExceptionLogger.log(e, new StringBuilder("Exception in onLogin: "), "JCommonHelper");
        }
    }

    public static void syncConnectedState(boolean connected) {
        try {
            Logger.debug("JCommonHelper", "syncConnectedState");
            Bundle bundle = new Bundle();
            bundle.putBoolean("connected", connected);
            ActionDispatcher.invoke(11, null, bundle);
        } catch (Throwable e) {
            ExceptionLogger.log(e, new StringBuilder("Exception in syncConnectedState: "), "JCommonHelper");
        }
    }

    /**
     * Puts uid, regId and password into one Bundle on event 12. A null regId or password is stored
     * as a null string value rather than left out.
     */
    public static void onRegister(long uid, String password, String regId) {
        try {
            Logger.debug("JCommonHelper", "onRegister");
            Bundle bundle = new Bundle();
            bundle.putLong("uid", uid);
            bundle.putString("regId", regId);
            bundle.putString("password", password);
            ActionDispatcher.invoke(12, null, bundle);
        } catch (Throwable e) {
            ExceptionLogger.log(e, new StringBuilder("Exception in onRegister: "), "JCommonHelper");
        }
    }

    /**
     * Unlike most methods, this uses the given context instead of the one from ContextHolder.
     * Event 23 carries no Bundle and no parameters.
     */
    public static void init(Context ctx) {
        try {
            ActionDispatcher.invokeWithContext(ctx, 23, null, null);
        } catch (Throwable e) {
            ExceptionLogger.log(e, new StringBuilder("Exception in init: "), "JCommonHelper");
        }
    }

    /**
     * Builds the config request from the app key and both version values, and sends it on event 10
     * with the caller's context. Its own catch keeps a failure here from reaching
     * initServerConfig's catch.
     */
    private static void initServerConfigImpl(Context ctx, String appKey, String jvName, int jvCode) {
        try {
            Logger.debug("JCommonHelper", "initServerConfig imp");
            Bundle bundle = new Bundle();
            bundle.putString("appKey", appKey);
            bundle.putString("jversion_name", jvName);
            bundle.putInt("jversion", jvCode);
            ActionDispatcher.invokeWithContext(ctx, 10, null, bundle);
        } catch (Throwable e) {
            ExceptionLogger.log(e, new StringBuilder("Exception in init: "), "JCommonHelper");
        }
    }

    /**
     * Sends the caller's Bundle on event 11 without adding anything. Any keys the other sync*
     * methods use can therefore be set here too, several at once.
     */
    public static void syncUserConfig(Bundle bundle) {
        try {
            Logger.debug("JCommonHelper", "syncUserConfig");
            ActionDispatcher.invoke(11, null, bundle);
        } catch (Throwable e) {
            ExceptionLogger.log(e, new StringBuilder("Exception in syncUserConfig: "), "JCommonHelper");
        }
    }

    /**
     * Wraps the registration in its own catch, so a failure is logged here and initServerConfig
     * still goes on to send the config event.
     */
    private static void addCallback(EventCallback callback) {
        try {
            ActionDispatcher.addCallback(callback);
        } catch (Throwable e) {
            ExceptionLogger.log(e, new StringBuilder("Exception in addCallback: "), "JCommonHelper");
        }
    }

    public static void syncChannel(String channel) {
        try {
            Logger.debug("JCommonHelper", "syncChannel");
            Bundle bundle = new Bundle();
            bundle.putString(KEY_CHANNEL, channel);
            ActionDispatcher.invoke(11, null, bundle);
        } catch (Throwable e) {
            ExceptionLogger.log(e, new StringBuilder("Exception in syncChannel: "), "JCommonHelper");
        }
    }

    /**
     * The only method that passes a non-null event name. The action string goes as eventName on
     * event 25 with the Bundle, and no result is returned.
     */
    public static void sendActionBundle(String action, Bundle bundle) {
        try {
            ActionDispatcher.invoke(25, action, bundle);
        } catch (Throwable e) {
            ExceptionLogger.log(e, new StringBuilder("Exception in sendAction: "), "JCommonHelper");
        }
    }

    public static void syncForegroundState(boolean isForeground) {
        try {
            Logger.debug("JCommonHelper", "syncForegroundState");
            Bundle bundle = new Bundle();
            bundle.putBoolean("isForeground", isForeground);
            ActionDispatcher.invoke(11, null, bundle);
        } catch (Throwable e) {
            ExceptionLogger.log(e, new StringBuilder("Exception in syncForegroundState: "), "JCommonHelper");
        }
    }

    /**
     * Same as getDeviceInfo2(false).
     */
    public static JSONObject getDeviceInfoDefault() {
        return getDeviceInfo2(false);
    }

    public static void syncInitState(int initState) {
        try {
            Bundle bundle = new Bundle();
            bundle.putInt("init_state", initState);
            ActionDispatcher.invoke(11, null, bundle);
        } catch (Throwable e) {
            ExceptionLogger.log(e, new StringBuilder("Exception in syncInitState: "), "JCommonHelper");
        }
    }

    /**
     * The six arguments are sent in this order as the parameters of event 18. Only a Boolean
     * result is trusted, and a null, another type or a throw all mean disabled.
     */
    @SuppressLint("DefaultLocale")
    public static boolean isConfigEnable(int configId, boolean req, boolean register, boolean foreground, boolean checkLowPR, boolean checkCount) {
        try {
            // The log labels differ from the parameter names: req is logged as useUserConfig,
            // register as useRegisterPro, and so on. The values are sent in the same order as the
            // labels appear.
            Logger.debug(
                    "JCommonHelper",
                    String.format("Checking isConfigEnable, params: configId=%d, useUserConfig=%b, useRegisterPro=%b, useForeground=%b, useMethodFrq=%b, useMethodCount=%b",
                            configId, req, register, foreground, checkLowPR, checkCount)
            );

            Object result = ActionDispatcher.invoke(18, null, null, configId, req, register, foreground, checkLowPR, checkCount);
            if (result instanceof Boolean) {
                Logger.debug("JCommonHelper", "isConfigEnable result: " + result);
                return (Boolean) result;
            } else {
                Logger.i("JCommonHelper", "isConfigEnable returned non-Boolean: " + result);
                return false;
            }
        } catch (Throwable e) {
            // Unlike the other methods, this logs only the exception message at info level,
            // through Logger.i, and not through ExceptionLogger.
            Logger.i("JCommonHelper", String.format("Exception in isConfigEnable (configId=%d): %s", configId, e.getMessage()));
            return false;
        }
    }

    /**
     * Fixes register to true and the last three checks to false. For example,
     * isConfigEnableBasic(5, false) sends (5, false, true, false, false, false).
     */
    public static boolean isConfigEnableBasic(int configId, boolean req) {
        return isConfigEnable(configId, req, true, false, false, false);
    }

    /**
     * Same as isConfigEnabledQuick: both call isConfigEnableBasic with req true.
     */
    public static boolean isConfigEnabled(int channelType) {
        return isConfigEnableBasic(channelType, true);
    }

    /**
     * Turns on req, register and foreground. checkLowPR is always false, and checkCount comes from
     * the caller.
     */
    public static boolean isConfigEnabledWithForeground(int configId, boolean checkCount) {
        return isConfigEnable(configId, true, true, true, false, checkCount);
    }

    public static boolean isConfigEnabledQuick(int channelType) {
        return isConfigEnableBasic(channelType, true);
    }

    /**
     * count is sent as the flags argument, with includeAll false.
     */
    public static List<String> getAppListByCount(int count) {
        return getAppList(false, count);
    }

    /**
     * Returns the "sc" field of the config. optLong gives 0 when the key is missing or not
     * numeric, and a null config also gives 0.
     */
    public static long getSyncCount(int configId) {
        JSONObject config = getConfig(configId);
        if (config != null) {
            return config.optLong("sc");
        }
        return 0L;
    }

    public static String getImeiOrEmpty() {
        return getImei2("");
    }

    public static String getFirstBootOrEmpty() {
        return getFirstBoot2("");
    }

    public static String getNetworkOperatorOrEmpty() {
        return getNetworkOperator2("");
    }

    /**
     * With a default of -1, "not charging", "no plugged value" and "failure" all give the same -1.
     */
    public static int getChargedStatusOrDefault() {
        return getChargedStatus2(-1);
    }

    /**
     * @Description: 获取Action、数据
     * @ClassPath: cn.jiguang.jcommon.JCommonHelper.ActionDispatcher
     */
    public static class ActionDispatcher {
        /**
         * Uses the context ContextHolder holds at call time, so it depends on that holder having
         * been set before any helper call.
         */
        public static Object invoke(int eventId, String eventName, Bundle extra, Object... params) {
            Logger.debug("JCommonHelper", "onEvent: " + eventId + ", action:" + eventName);
            Context context = ContextHolder.getContext();
            return ActionSender.sendEvent(context, eventId, eventName, extra, params);
        }

        /**
         * For callers that must supply their own context, such as init and initServerConfigImpl.
         */
        public static Object invokeWithContext(Context context, int eventId, String eventName, Bundle extra, Object... params) {
            Logger.debug("JCommonHelper", "onEvent c: " + eventId + ", action:" + eventName);
            return ActionSender.sendEvent(context, eventId, eventName, extra, params);
        }

        /**
         * Passes the callback straight to ActionSender. Exceptions are not caught here;
         * JCommonHelper.addCallback catches them.
         */
        public static void addCallback(EventCallback callback) {
            ActionSender.addCallback(callback);
        }
    }

    /**
     * 数据获取类
     */
    public static class DataCollectorApi {

        /**
         * volatile so the double-checked lock in getInstance never hands out a half-built instance
         * to another thread.
         */
        private static volatile DataCollectorApi instance;
        /**
         * Holds the context from the first getInstance call. Contexts passed in later calls are
         * ignored.
         */
        private Context context;
        /**
         * Loaded once in the constructor from preferences, and changed only by
         * enableConfigControl. When true, the *3 getters use the plain getData path; otherwise
         * they use the flagged path.
         */
        private boolean configControl = false;

        private DataCollectorApi(Context context) {
            this.context = context;
            // Reads the stored flag, or false when nothing has been stored, so a fresh install
            // starts without config control.
            configControl = PrefStore.get(context, createConfigHolder(context));
            Logger.debug("DataCollectorDefaultApi", "isConfigControl:" + configControl);
        }

        private static PrefKey<Boolean> createConfigHolder(Context context) {
            // The key tag ends with the current process name, so each process reads and writes its
            // own flag.
            String tag = "cn.jiguang.sdk.common.core_middle_common_" + ProcessChecker.getProcessName(context);
            return new PrefKey<Boolean>(tag, "load_config", false);
        }

        /**
         * The flagged variant of getBaseBand2. It returns "" on a non-String result or a throw.
         */
        private static String getBaseBandApi() {
            try {
                Logger.debug("DataCollectorDefaultApi", "getBaseBandApi");
                Object obj = JCommonHelper.getDataWithFlag(2001, true);
                if (obj instanceof String) {
                    return (String) obj;
                } else {
                    Logger.i("DataCollectorDefaultApi", "getBaseBandApi() returned non-String object: " + obj);
                    return "";
                }
            } catch (Throwable e) {
                ExceptionLogger.log(e, new StringBuilder("Exception in getBaseBandApi: "), "DataCollectorDefaultApi");
                return "";
            }
        }

        /**
         * Flagged variant of getAndroidId2, with the same empty-string fallback.
         */
        private static String getAndroidIdApi() {

            try {
                Logger.debug("DataCollectorDefaultApi", "getAndroidIdApi");
                Object obj = getDataWithFlag(1001, true);

                if (obj instanceof String) {
                    return (String) obj;
                } else {
                    Logger.i("DataCollectorDefaultApi", "getAndroidIdApi() returned non-String object: " + obj);
                    return "";
                }
            } catch (Throwable e) {
                ExceptionLogger.log(e, new StringBuilder("Exception in getAndroidIdApi: "), "DataCollectorDefaultApi");
                return "";
            }
        }

        /**
         * Flagged variant of getResolutione2. It keeps the "0*0" fallback, so both paths fail in
         * the same shape.
         */
        private static String getResolutioneApi() {
            try {
                Logger.debug("DataCollectorDefaultApi", "getAndroidIdApi");
                Object data = getDataWithFlag(1017, true);
                if (data instanceof String) {
                    return (String) data;
                } else {
                    Logger.i("DataCollectorDefaultApi", "getResolutioneApi() returned non-String object: " + data);
                    return "0*0";
                }
            } catch (Throwable e) {
                ExceptionLogger.log(e, new StringBuilder("Exception in getResolutioneApi: "), "DataCollectorDefaultApi");
                return "0*0";
            }
        }

        /**
         * Writes true to preferences only once. When the flag is already set it returns before the
         * write. Nothing in this class sets it back to false.
         */
        public void enableConfigControl() {
            Logger.debug("DataCollectorDefaultApi", "setConfigControl:" + configControl);
            if (configControl) {
                return;
            }
            // The value is persisted before the field changes, so other instances started later in
            // the same process also read true.
            PrefStore.set(context, createConfigHolder(context).withValue(true));
            configControl = true;
        }

        /**
         * Chooses the path at each call, so the switch takes effect right after
         * enableConfigControl without a new instance.
         */
        public String getBaseBand3() {
            if (configControl) {
                return JCommonHelper.getBaseBand2();
            }
            Logger.debug("DataCollectorDefaultApi", "getBaseBandApi:" + configControl);
            return getBaseBandApi();
        }

        public String getResolutione3() {
            if (configControl) {
                return JCommonHelper.getResolutione2();
            }
            Logger.debug("DataCollectorDefaultApi", "getResolutioneApi:" + configControl);
            return getResolutioneApi();
        }

        /**
         * Lazy singleton with double-checked locking. Only the first caller's context is used, and
         * later arguments are ignored once the instance exists.
         */
        public static DataCollectorApi getInstance(Context context) {
            if (instance == null) {
                synchronized (DataCollectorApi.class) {
                    if (instance == null) {
                        instance = new DataCollectorApi(context);
                    }
                }
            }
            return instance;
        }

        /**
         * @return true: 配置了管控，false:未配置管控
         */
        public boolean isConfigControl() {
            // Reflects the in-memory field. It matches the stored value because
            // enableConfigControl writes both.
            return configControl;
        }

        //========获取AndroidId========
        public String getAndroidId3() {
            // Same choice as getBaseBand3: the plain getData path when control is on, the flagged
            // path when it is off.
            if (configControl) {
                return JCommonHelper.getAndroidId2();
            }
            return getAndroidIdApi();
        }

    }
}
