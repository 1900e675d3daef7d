/*
 * Holds process-wide SDK state: a push-state flag, the user id, foreground, connection and auth
 * flags, and a server-time offset, mostly backed by CollectTimeStore. saveFromBundle is the writer
 * and takes each known key from an incoming Bundle; the getters read memory first and fall back to
 * the store. reportState stamps outgoing reports with server-adjusted seconds from
 * getServerTimeOffset. Loading the uid moves from memory to the store and then to an encrypted
 * SharedPreferences value, and reports each failing step once through CollectReporter.
 */
package cn.jiguang.commons.location;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

import cn.jiguang.commons.event.ActionSender;
import cn.jiguang.log.Logger;
import cn.jiguang.util.ContextHolder;
import cn.jiguang.util.StringCipher;

public final class SDKStateManager {
    /**
     * uidLock serializes the uid save in saveFromBundle with loadUidFromPrefs, so a save and a
     * fallback load never interleave their store writes.
     */
    private final Object uidLock = new Object();
    private final AtomicBoolean uidLoadStarted = new AtomicBoolean(false);
    private final AtomicBoolean uidSaveMismatch = new AtomicBoolean(false);

    private SDKStateManager() {
    }

    public SDKStateManager(byte unused) {
        this();
    }

    public static SDKStateManager getInstance() {
        return AppStateManager.instance();
    }

    /**
     * For example, a local 1,700,000 ms with a 2000 ms offset gives 1,702,000 / 1000 = 1702 s;
     * integer division drops the remainder.
     */
    private long toServerSeconds(long localMillis) {
        return (localMillis + getServerTimeOffset()) / 1000;
    }

    /**
     * The report is dropped when data is null or push state is set. The time key is "it" for the
     * "app_list" type and "itime" for any other type, and it holds server seconds. Any failure,
     * including one in sending, is swallowed.
     */
    public final void reportState(JSONObject data, String type) {
        if (data == null) return;
        if (isPushState()) return;
        try {
            data.put("type", type);
            data.put(TextUtils.equals(type, "app_list") ? "it" : "itime",
                toServerSeconds(System.currentTimeMillis()));
            Logger.debug("SDKStateManager", "report:" + type + ",keys=" + data.length());
            ActionSender.sendReport(data);
        } catch (Throwable th) {
            // ignore
        }
    }

    /**
     * Each key is read in its own try block, so a bad value for one key does not stop the rest.
     * Only keys present in the bundle change state; absent keys keep their previous values.
     */
    public final void saveFromBundle(Bundle bundle) {
        if (bundle == null) return;
        if (bundle.containsKey("push_state")) {
            try {
                // The push state that gets stored is the negation of the bundle's push_state
                // value.
                setPushState(!bundle.getBoolean("push_state"));
            } catch (Throwable th) {
                Logger.warn("SDKStateManager", "read push state err: " + th.getMessage());
            }
        }
        if (bundle.containsKey("uid")) {
            try {
                // A uid of zero or less is not saved and only triggers a report. A positive uid is
                // written and read back under uidLock, and the in-memory uid is set only when the
                // read-back matches. Success, mismatch and failure each send a different report
                // code.
                long uid = bundle.getLong("uid");
                if (uid > 0) {
                    try {
                        synchronized (uidLock) {
                            CollectTimeStore store = CollectTimeStore.getInstance();
                            store.putLong("uid", uid);
                            long stored = store.getLong("uid", 0L);
                            if (stored == uid) {
                                this.uid.set(uid);
                                CollectReporter.getInstance().report(3098);
                            } else {
                                CollectReporter.getInstance().report(3117);
                            }
                        }
                    } catch (Throwable th) {
                        CollectReporter.getInstance().report(3116);
                        Logger.warn("SDKStateManager", "save uid err: " + th.getMessage());
                    }
                } else {
                    CollectReporter.getInstance().report(3099);
                }
            } catch (Throwable th) {
                CollectReporter.getInstance().report(3115);
                Logger.warn("SDKStateManager", "read uid from bundle err: " + th.getMessage());
            }
        }
        if (bundle.containsKey("regId")) {
            try {
                String regId = bundle.getString("regId");
                CollectTimeStore.getInstance().putString("regId", regId);
            } catch (Throwable th) {
            }
        }
        if (bundle.containsKey("KEY_PLATFORM_TYPE")) {
            try {
                byte bt = bundle.getByte("KEY_PLATFORM_TYPE");
                platformType.set(bt);
            } catch (Throwable th) {
            }
        }
        if (bundle.containsKey("KEY_PLATFORM_REGID")) {
            try {
                String platformRegId = bundle.getString("KEY_PLATFORM_REGID");
                CollectTimeStore.getInstance().putString("KEY_PLATFORM_REGID", platformRegId);
            } catch (Throwable th) {
            }
        }
        if (bundle.containsKey("serverTime")) {
            try {
                // The flag is set before the value is read, so it stays true even if reading or
                // storing then fails. loginTime records the local clock at receipt, so the offset
                // becomes server time minus this moment.
                serverTimeSet.set(true);
                long serverTime = bundle.getLong("serverTime");
                CollectTimeStore.getInstance().putLong("serverTime", serverTime);
                CollectTimeStore.getInstance().putLong("loginTime", System.currentTimeMillis());
                // The cached pair is dropped, so getServerTimeOffset reads the new one.
                this.serverTime = 0;
            } catch (Throwable th) {
            }
        }
        if (bundle.containsKey("password")) {
            try {
                String password = bundle.getString("password");
                CollectTimeStore.getInstance().putString("password", password);
            } catch (Throwable th) {
            }
        }
        if (bundle.containsKey("appKey")) {
            try {
                String appKey = bundle.getString("appKey");
                CollectTimeStore.getInstance().putString("appKey", appKey);
            } catch (Throwable th) {
            }
        }
        if (bundle.containsKey("jversion")) {
            try {
                int jversion = bundle.getInt("jversion");
                CollectTimeStore.getInstance().putInt("jversion", jversion);
            } catch (Throwable th) {
            }
        }
        if (bundle.containsKey("jversion_name")) {
            try {
                String jversionName = bundle.getString("jversion_name");
                CollectTimeStore.getInstance().putString("jversion_name", jversionName);
            } catch (Throwable th) {
            }
        }
        if (bundle.containsKey("jpush_version")) {
            try {
                String jpushVersion = bundle.getString("jpush_version");
                CollectTimeStore.getInstance().putString("jpush_version", jpushVersion);
            } catch (Throwable th) {
            }
        }
        if (bundle.containsKey("isForeground")) {
            try {
                boolean isForeground = bundle.getBoolean("isForeground");
                this.isForeground.set(isForeground);
            } catch (Throwable th) {
            }
        }
        if (bundle.containsKey("connected")) {
            try {
                boolean connected = bundle.getBoolean("connected");
                this.connected.set(connected);
            } catch (Throwable th) {
            }
        }
        if (bundle.containsKey("KEY_CHANNEL")) {
            try {
                String channel = bundle.getString("KEY_CHANNEL");
                CollectTimeStore.getInstance().putString("KEY_CHANNEL", channel);
            } catch (Throwable th) {
            }
        }
        if (bundle.containsKey("auth")) {
            try {
                boolean auth = bundle.getBoolean("auth");
                this.authorized.set(auth);
            } catch (Throwable th) {
            }
        }
        if (bundle.containsKey("init_state")) {
            try {
                // Because the key is present, the -1 default applies only when the value has the
                // wrong type.
                int initState = bundle.getInt("init_state", -1);
                CollectTimeStore.getInstance().putInt("init_state", initState);
            } catch (Throwable th) {
            }
        }
    }

    /**
     * Encodes the decimal text of the value in Base64 without line breaks, so 12 is encoded from
     * the bytes of "12". Any failure yields "".
     */
    public static String encodeLongBase64(long value) {
        try {
            return Base64.encodeToString(String.valueOf(value).getBytes("UTF-8"), Base64.NO_WRAP);
        } catch (Throwable th) {
            return "";
        }
    }

    /**
     * The outgoing bundle carries only the action string.
     */
    public static void sendAction(Bundle bundle, String action) {
        Bundle sendBundle = new Bundle();
        sendBundle.putString("action", action);
        ActionSender.sendBundle(sendBundle);
    }

    /**
     * The code is reported at most once per flag for the life of this instance, even with
     * concurrent callers.
     */
    private static void reportOnce(AtomicBoolean flag, int code) {
        if (flag.compareAndSet(false, true)) {
            CollectReporter.getInstance().report(code);
        }
    }

    /**
     * null means the value has not been read yet; isPushState loads it from the store on first
     * use.
     */
    private volatile Boolean cachedPushState;

    private volatile String sdkVersionName;

    /**
     * This method locks on the same object as isPushState, so the compare and write cannot
     * interleave with a first load. The store and cache change only when the value differs.
     */
    private synchronized void setPushState(boolean pushState) {
        if (isPushState() != pushState) {
            cachedPushState = pushState;
            CollectTimeStore.getInstance().putBoolean("push_state", pushState);
        }
    }

    private AtomicBoolean isForeground = new AtomicBoolean();

    private AtomicBoolean connected = new AtomicBoolean();
    /**
     * authorized stays true until a bundle carries an auth value.
     */
    private AtomicBoolean authorized = new AtomicBoolean(true);

    private AtomicBoolean serverTimeSet = new AtomicBoolean(false);

    private AtomicReference<Byte> platformType = new AtomicReference<>();

    public final boolean isForeground() {
        return isForeground.get();
    }

    public final boolean isAuthorized() {
        return authorized.get();
    }
    /**
     * Returns true only when the uids match and the first regId is non-empty and equal to the
     * second, so two empty regIds never count as the same user.
     */
    public static boolean isSameUser(String regId1, long uid1, String regId2, long uid2) {
        return uid1 == uid2 && !TextUtils.isEmpty(regId1) && regId1.equals(regId2);
    }

    private final AtomicLong uid = new AtomicLong(0);
    private final AtomicBoolean uidKeyMissing = new AtomicBoolean(false);
    private final AtomicBoolean uidValueMissing = new AtomicBoolean(false);
    private final AtomicBoolean uidInvalid = new AtomicBoolean(false);
    private final AtomicBoolean uidLoaded = new AtomicBoolean(false);
    private final AtomicBoolean uidLoadFailed = new AtomicBoolean(false);
    private final AtomicBoolean uidReadFailed = new AtomicBoolean(false);

    /**
     * Double-checked read: a cached value is returned without locking. With no Context the method
     * returns false without caching, so a later call made once a Context exists still reads the
     * store.
     */
    public final boolean isPushState() {
        Boolean cached = cachedPushState;
        if (cached != null) {
            return cached.booleanValue();
        }
        if (ContextHolder.getContext() == null) return false;
        synchronized (this) {
            if (cachedPushState == null) {
                cachedPushState = CollectTimeStore.getInstance().getBoolean("push_state", false);
            }
            return cachedPushState.booleanValue();
        }
    }

    /**
     * These store-backed getters return 0 or "" when the key was never saved.
     */
    public static long getRtime() {
        return CollectTimeStore.getInstance().getLong("rtime", 0L);
    }

    public static String getJVersionName() {
        return CollectTimeStore.getInstance().getString("jversion_name", "");
    }

    public static String getRegId() {
        return CollectTimeStore.getInstance().getString("regId", "");
    }

    public static String getPassword() {
        return CollectTimeStore.getInstance().getString("password", "");
    }

    public static String getAppKey() {
        return CollectTimeStore.getInstance().getString("appKey", "");
    }
    /**
     * The flag becomes true once a bundle with serverTime is seen, and nothing in this class
     * clears it.
     */
    public final boolean isServerTimeSet() {
        return serverTimeSet.get();
    }

    /**
     * Lookup order is the in-memory uid, then the uid key in CollectTimeStore, then the encrypted
     * profile via loadUidFromPrefs; 0 means no uid was found. compareAndSet keeps a uid that
     * another thread set first. A failed store read is reported once and falls through to the
     * encrypted profile.
     */
    public final long getUid() {
        long v = this.uid.get();
        if (v > 0) return v;
        try {
            long fromPrefs = CollectTimeStore.getInstance().getLong("uid", 0L);
            if (fromPrefs > 0) {
                this.uid.compareAndSet(0, fromPrefs);
                return this.uid.get();
            }
        } catch (Throwable th) {
            reportOnce(uidReadFailed, 3131);
        }
        return loadUidFromPrefs();
    }

    /**
     * Rechecks the uid under the lock, so a caller racing one that already loaded it returns at
     * once. Each empty, invalid or failed step returns 0 and reports its own code once; a
     * non-numeric decrypted value makes parseLong throw and lands in the final catch. On success
     * the uid is also copied into CollectTimeStore and verified by reading it back, but a failed
     * copy still returns the parsed value.
     */
    private long loadUidFromPrefs() {
        synchronized (uidLock) {
            long v = this.uid.get();
            if (v > 0) return v;
            reportOnce(uidLoadStarted, 3124);
            try {
                SharedPreferences sp = ContextHolder.getContext().getSharedPreferences("cn.jiguang.sdk.user.profile", Context.MODE_PRIVATE);
                String keyE = sp.getString("key_uid_e", "");
                if (TextUtils.isEmpty(keyE)) {
                    reportOnce(uidKeyMissing, 3125);
                    return 0;
                }
                String s = StringCipher.decrypt(keyE, "UID_DECRYPT_KEY_PLACEHOLDER");
                if (TextUtils.isEmpty(s)) {
                    reportOnce(uidValueMissing, 3126);
                    return 0;
                }
                long parsed = Long.parseLong(s);
                if (parsed <= 0) {
                    reportOnce(uidInvalid, 3127);
                    return 0;
                }
                this.uid.set(parsed);
                reportOnce(uidLoaded, 3128);
                try {
                    CollectTimeStore.getInstance().putLong("uid", parsed);
                    long stored = CollectTimeStore.getInstance().getLong("uid", 0L);
                    if (stored != parsed) {
                        reportOnce(uidSaveMismatch, 3130);
                    }
                } catch (Throwable th) {
                    reportOnce(uidSaveMismatch, 3130);
                }
                return parsed;
            } catch (Throwable t) {
                reportOnce(uidLoadFailed, 3129);
                return 0;
            }
        }
    }

    /**
     * This pair caches the values for getServerTimeOffset; 0 means not cached.
     */
    private volatile long serverTime;
    private volatile long loginTime;
    /**
     * Offset is server time minus local login time in milliseconds, e.g. 5000 - 3000 = 2000. It
     * returns 0 until both stored values are non-zero, and caches them only once both are present,
     * until a new serverTime arrives.
     */
    private long getServerTimeOffset() {
        long st = serverTime;
        long lt = loginTime;
        if (st != 0 && lt != 0) return st - lt;
        long serverTime = CollectTimeStore.getInstance().getLong("serverTime", 0L);
        long loginTime = CollectTimeStore.getInstance().getLong("loginTime", 0L);
        if (loginTime == 0 || serverTime == 0) return 0;
        this.serverTime = serverTime;
        this.loginTime = loginTime;
        return serverTime - loginTime;
    }
    /**
     * Returns server time in seconds, using the same offset as report timestamps.
     */
    public final long getCurrentServerTime() {
        long localMillis = System.currentTimeMillis();
        return toServerSeconds(localMillis);
    }
    /**
     * A non-empty cached name is returned at once. An empty result never counts as cached, so the
     * reflective lookup repeats on each call until it yields text. Returns "" when the push SDK is
     * unavailable or the constant cannot be read.
     */
    public final String getSdkVersionName() {
        if (!TextUtils.isEmpty(sdkVersionName)) {
            return sdkVersionName;
        }
        try {
            if (!ConfigManager.getInstance().isPushSdkAvailable()) {
                return "";
            }
            Class<?> clazz = Class.forName("cn.jpush.android.local.JPushConstants");
            Field field = clazz.getField("SDK_VERSION_NAME");
            Object val = field.get(null);
            sdkVersionName = (val == null) ? "" : (String) val;
            return sdkVersionName;
        } catch (Throwable th) {
            sdkVersionName = "";
            return "";
        }
    }

}
