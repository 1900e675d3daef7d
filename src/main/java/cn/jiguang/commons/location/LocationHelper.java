/*
 * Supplies a device location fix from the Android LocationManager through three layers: an
 * in-memory fix trusted for 40 s, a JSON copy in CollectTimeStore trusted for 24 h, and a
 * background refresh. Callers either queue a listener with requestLocation or read the cache
 * synchronously with getOrRequestLocation. Both paths go through enqueueCallback, which starts a
 * RefreshTask only when none is running (isRunning under lock). The task calls
 * runBackgroundRequest, which asks requestFromProvider for a fix, stores it with updateCache and
 * then drains the queue in dispatchPending. The public static access methods let the listener and
 * task classes reach the private cache and latch logic.
 */
package cn.jiguang.commons.location;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.HandlerThread;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

import cn.jiguang.log.Logger;
import cn.jiguang.task.TaskExecutor;
import cn.jiguang.task.TaskOption;
import cn.jiguang.util.ContextHolder;

/**
 * Calls that need location permission are either preceded by the runtime checks in
 * checkPrerequisites and isBackgroundLocationAllowed, or wrapped in catch blocks that log
 * SecurityException and any other throwable.
 */
@SuppressLint("MissingPermission")
public final class LocationHelper {

    // Sp storage key (internal)
    private static final String SP_LOC_GPS_CACHE = "loc_gps_cache";

    // Request interval and timeouts (ms).
    private static final long LOCATION_REQUEST_INTERVAL = 2000L; 
    /**
     * Each timeout bounds the latch wait in requestFromProvider for the chosen provider, so a slow
     * provider cannot hold the background task indefinitely.
     */
    private static final long TIMEOUT_PASSIVE = 2000L;          
    private static final long TIMEOUT_NETWORK = 5000L;        
    private static final long TIMEOUT_GPS = 8000L;            
    /**
     * Despite its name, this is the 2-minute window findLastKnownLocation uses to decide whether
     * one candidate fix is significantly newer or older than another.
     */
    private static final long LOCATION_VALIDITY_PASSIVE = 120000L; // 2 min
    /**
     * A fix counts as fresh only if its timestamp is within 40 s of now, both for the in-memory
     * cache and for a last-known fix found without best effort.
     */
    private static final long LOCATION_VALIDITY_ACTIVE = 40000L;
    /**
     * A persisted fix older than 24 h is deleted on load instead of being returned.
     */
    private static final long LOCATION_STALE_DEADLINE = 24 * 60 * 60 * 1000L;
    /**
     * Accuracy is in metres; a newer fix that is more than 200 m less accurate than the current
     * best is discarded.
     */
    private static final float ACCURACY_TOLERANCE = 200f;

    /**
     * The order matters, because the first usable entry wins. Passive is preferred once a fix has
     * been cached, then network, then GPS, and findLastKnownLocation scans in the same order.
     */
    private static final String[] PROVIDER_NAMES = new String[]{
            LocationManager.PASSIVE_PROVIDER,
            LocationManager.NETWORK_PROVIDER,
            LocationManager.GPS_PROVIDER
    };

    /**
     * This is null when ContextHolder has no context, and every method that uses it checks for
     * null first.
     */
    private final LocationManager locationManager;
    private final AtomicReference<LocationInfo> cachedLocation = new AtomicReference<>(); // Last fix.
    private final List<PendingCallback> pendingCallbacks = new ArrayList<>(); // Queue callers waiting for fresh fix.
    /**
     * Set to true only by updateCache and never reset in this class, so passive stays excluded
     * until the first fix has been stored.
     */
    private volatile boolean hasCache = false; // only allow passive provider when true.
    /**
     * Entries live for 2 s per provider and are stored even when the lookup returned null, so an
     * empty answer is debounced too.
     */
    private final ConcurrentHashMap<String, CachedLocation> lastQueries = new ConcurrentHashMap<>(); // Debounce getLastKnownLocation.
    /**
     * Written and cleared under lock by requestFromProvider, and read by shutdown so it can
     * unregister the request in flight.
     */
    private LocationListener listener; // Listener of the request in flight.
    private CountDownLatch latch; // Latch of the request in flight.
    private volatile HandlerThread locationThread; // Location thread: reused across requests, cleaned up in shutdown().

    /**
     * Guarded by lock. It is true from the moment enqueueCallback claims the run until
     * dispatchPending drains the queue, and it stays true across a resubmitted re-run.
     */
    private boolean isRunning;
    /**
     * Set only by callers that force a refresh. It is cleared when the queue is drained, and
     * isPendingRefresh reads it.
     */
    private boolean refreshRequested; // Queued refresh flag.
    private final Object lock = new Object(); // Synchronize callback queue/refresh flags.

    private LocationHelper() {
        // Initialize with application context.
        Context ctx = ContextHolder.getContext();
        // A missing context leaves the manager null, which makes checkPrerequisites fail instead
        // of throwing later.
        this.locationManager = ctx != null ? (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE) : null;
    }

    // Used by the singleton holder.
    public LocationHelper(byte b) {
        this();
    }

    public static LocationHelper getInstance() {
        return LocationHelperHolder.get();
    }

    /**
     * On Android 12 (S) and later this asks the system switch directly. On earlier versions it is
     * true if any of the three providers is enabled. Any exception is logged and reported as
     * disabled.
     */
    public final boolean isLocationServiceEnabled() {
        try {
            if (locationManager == null) return false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                return locationManager.isLocationEnabled();
            } else {
                return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                        || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                        || locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER);
            }
        } catch (Throwable e) {
            Logger.error("LocationUtils", "gps:err:check:" + e.getMessage());
            return false;
        }
    }

    /**
     * Request GPS data if allowed.
     */
    public final void requestLocation(boolean triggerIfExpired, LocationResultListener listener) {
        // Skip while the SDK is in push state.
        if (SDKStateManager.getInstance().isPushState()) {
            // In push state the listener is never called, not even with null.
            return;
        }
        if (!checkPrerequisites()) {
            // When prerequisites fail, the listener is answered synchronously with whatever the
            // memory or disk cache holds, which may be null.
            notifyCallback(listener, resolveLocation());
            return;
        }
        // triggerIfExpired becomes the forced-refresh flag. allowLastKnown is true, so a failed
        // refresh still answers this listener from resolveLocation.
        enqueueCallback(listener, triggerIfExpired, true);
    }

    /**
     * Cache-first read, then enqueue a background refresh.
     */
    public final LocationInfo getOrRequestLocation() {
        // Skip while the SDK is in push state.
        if (SDKStateManager.getInstance().isPushState()) {
            return null;
        }
        if (!checkPrerequisites()) {
            return null;
        }
        Logger.info("LocationUtils", "loc:start");
        // Memory is checked first (40 s), then disk (24 h). A disk hit is returned even when it is
        // hours old.
        LocationInfo cached = resolveLocation();
        if (cached != null) {
            Logger.info("LocationUtils", "loc:cache_hit:lat=" + cached.latitude
                    + ",lng=" + cached.longitude);
            CollectReporter.getInstance().report(3000);
            // Refresh in the background while returning cached data.
            enqueueCallback(null, false, false);
            return cached;
        }
        Logger.info("LocationUtils", "loc:cache_miss");
        Logger.info("LocationUtils", "loc:no_data:trigger_bg");
        CollectReporter.getInstance().report(3001);
        enqueueCallback(null, false, false);
        return null;
    }

    /**
     * In the foreground this is always true. In the background on Android 10 (Q) and later, an app
     * targeting below Q passes without further checks. Otherwise the ACCESS_BACKGROUND_LOCATION
     * permission decides. A failure while reading the app info falls through to the permission
     * check.
     */
    public static boolean isBackgroundLocationAllowed() {
        boolean foreground = SDKStateManager.getInstance().isForeground();
        boolean apiAllowed = true;
        if (!foreground && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                Context ctx = ContextHolder.getContext();
                // Legacy targets may run background fixes without the background permission.
                if (ctx != null
                        && ctx.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.Q) {
                    return true;
                }
            } catch (Throwable ignored) {
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                apiAllowed = PermissionChecker.hasPermission(
                        Manifest.permission.ACCESS_BACKGROUND_LOCATION);
            }
            if (!apiAllowed) {
                Logger.info("LocationUtils", "loc:api_blocked:no_bg_pern");
            }
        }
        return apiAllowed;
    }

    /**
     * The checks run in a fixed order (manager, permission, service switch), and only the first
     * failure is logged and reported.
     */
    private boolean checkPrerequisites() {
        if (locationManager == null) {
            Logger.error("LocationUtils", "loc:err:mgr_null");
            CollectReporter.getInstance().report(3019);
            return false;
        }
        if (!PermissionChecker.hasLocationPermission()) {
            Logger.error("LocationUtils", "loc:err:no_perm");
            CollectReporter.getInstance().report(3018);
            return false;
        }
        if (!isLocationServiceEnabled()) {
            Logger.error("LocationUtils", "loc:err:service_disabled");
            CollectReporter.getInstance().report(3024);
            return false;
        }
        return true;
    }

    /**
     * Memory wins when it is under 40 s old. Otherwise the disk copy is returned if it passes the
     * checks in loadCachedLocation.
     */
    private LocationInfo resolveLocation() {
        // Cached fix (time-gated inline).
        LocationInfo inMem = getFreshCache();
        if (inMem != null) {
            return inMem;
        }
        // Disk fallback.
        LocationInfo fromSp = loadCachedLocation();
        if (fromSp != null) {
            Logger.info("LocationUtils", "loc:sp_hit:lat=" + fromSp.latitude
                    + ",lng=" + fromSp.longitude);
            // Promote the SharedPreferences hit into the in-memory cache.
            cachedLocation.set(fromSp);
            return fromSp;
        }
        Logger.info("LocationUtils", "loc:sp_miss");
        return null;
    }

    private void enqueueCallback(LocationResultListener listener, boolean forceRefresh,
                                 boolean allowLastKnown) {
        // Skip while the SDK is in push state.
        if (SDKStateManager.getInstance().isPushState()) {
            return;
        }
        // The callback and the force flag are recorded before the isRunning check, so a task that
        // is already running picks them up when it dispatches.
        synchronized (lock) {
            if (listener != null) {
                pendingCallbacks.add(new PendingCallback(listener, allowLastKnown));
            }
            if (forceRefresh) {
                refreshRequested = true;
            }
            if (isRunning) {
                Logger.info("LocationUtils", "loc:bg:skip:running");
                return;
            }
            // This claims the single run slot. The submit happens outside the lock so the executor
            // is never called while lock is held.
            isRunning = true;
        }

        if (!TaskExecutor.getInstance().submit(new RefreshTask(this),
                TaskOption.LIGHT_TASK)) {
            Logger.error("LocationUtils", "loc:bg:submit_fail");
            // If the submit fails, the queue is drained immediately with a null result, which also
            // releases isRunning so later calls can retry.
            dispatchCallbacks(null);
        }
    }

    private LocationInfo getFreshCache() {
        LocationInfo cached = cachedLocation.get();
        if (cached == null) return null;
        // abs() lets a slightly future-dated fix count as fresh. For example, a fix 30 s old is
        // returned, and one 50 s old gives null.
        long age = Math.abs(System.currentTimeMillis() - cached.time);

        return age < LOCATION_VALIDITY_ACTIVE ? cached : null;
    }

    private void dispatchCallbacks(LocationInfo supplierResult) {
        // refreshInProgress comes from the same flag that the re-run test checks, so a forced
        // refresh queued before this point does not trigger a re-run here, and the queue is simply
        // drained.
        boolean refreshInProgress = isPendingRefresh();
        dispatchPending(null, refreshInProgress);
    }

    /**
     * runBackgroundRequest passes the force flag as it was when the task started. If a forced
     * refresh arrived during an unforced run that produced no fix (flag false at start, true now),
     * a new task is submitted and the queue and isRunning are left intact for it.
     */
    private void dispatchPending(LocationInfo supplierResult, boolean refreshInProgress) {
        List<PendingCallback> callbacksSnapshot;
        while (true) {
            boolean runAgain;
            synchronized (lock) {
                boolean pushState = SDKStateManager.getInstance().isPushState();
                if (!pushState && supplierResult == null && refreshRequested && !refreshInProgress) {
                    // Re-run when a forced refresh was requested while this run was in progress.
                    callbacksSnapshot = null;
                    runAgain = true;
                } else {
                    // The queue is copied and cleared under lock, and the listeners are called
                    // outside it, so a listener can enqueue again without deadlocking.
                    callbacksSnapshot = new ArrayList<>(pendingCallbacks);
                    pendingCallbacks.clear();
                    refreshRequested = false;
                    isRunning = false;
                    runAgain = false;
                }
            }

            if (!runAgain) {
                break;
            }
            if (TaskExecutor.getInstance().submit(new RefreshTask(this),
                    TaskOption.LIGHT_TASK)) {
                return;
            }
            Logger.error("LocationUtils", "loc:bg:rerun_submit_fail");
            // If the re-run cannot be submitted, the loop goes round once more with
            // refreshInProgress set, which forces the drain branch so no caller is left waiting.
            supplierResult = null;
            refreshInProgress = true;
        }

        // In push state the snapshot is dropped after the state has already been reset, so those
        // listeners are never called.
        if (SDKStateManager.getInstance().isPushState()) {
            return;
        }

        LocationInfo fallback = null;
        boolean fallbackResolved = false;
        // A non-null supplierResult goes to every callback. Otherwise only callbacks that allow a
        // last-known fix get resolveLocation, which is computed at most once per dispatch and
        // shared between them.
        for (PendingCallback callback : callbacksSnapshot) {
            LocationInfo result = supplierResult;
            if (result == null && callback.allowLastKnown) {
                if (!fallbackResolved) {
                    fallback = resolveLocation();
                    fallbackResolved = true;
                }
                result = fallback;
            }
            notifyCallback(callback.callback, result);
        }
    }

    /**
     * Throwables from a listener are logged and swallowed, so one failing listener does not stop
     * the others in the snapshot.
     */
    private static void notifyCallback(LocationResultListener listener,
                                       LocationInfo result) {
        if (listener == null) return;
        try {
            listener.onResult(result);
        } catch (Throwable ex) {
            Logger.error("LocationUtils", "loc:cb:err:" + ex.getMessage());
        }
    }

    /**
     * The in-memory copy is updated first and then hasCache is set, which unlocks the passive
     * provider. The fix is then posted with code 1502 and persisted, so a failed disk write still
     * leaves memory current.
     */
    private void updateCache(LocationInfo info) {
        if (info == null) {
            Logger.error("LocationUtils", "loc:err:cache_null");
            return;
        }
        Logger.info("LocationUtils", "loc:cache:updating");
        cachedLocation.set(info);
        hasCache = true;

        // Broadcast location update through the DataBus.
        DataBus.getInstance().post(1502, info);

        // Persist to SharedPreferences via CollectTimeStore.
        saveToPrefs(info);
        Logger.info("LocationUtils", "loc:cache:updated");
    }

    /**
     * The keys written here are the ones loadCachedLocation reads back. A null provider is stored
     * as an empty string.
     */
    private static void saveToPrefs(LocationInfo info) {
        if (info == null) {
            Logger.error("LocationUtils", "loc:sp:save:null");
            return;
        }
        try {
            JSONObject json = new JSONObject();
            json.put("lat", info.latitude);
            json.put("lng", info.longitude);
            json.put("acc", info.accuracy);
            json.put("alt", info.altitude);
            json.put("bearing", info.bearing);
            json.put("speed", info.speed);
            json.put("time", info.time);
            json.put("fetch", info.fetchTime);
            json.put("provider", info.provider != null ? info.provider : "");
            json.put("mock", info.mock);
            String data = json.toString();
            Logger.info("LocationUtils", "loc:sp:saving:data=" + data);
            CollectTimeStore.getInstance().putString(SP_LOC_GPS_CACHE, data);
            Logger.info("LocationUtils", "loc:sp:saved");
        } catch (Throwable t) {
            Logger.error("LocationUtils", "loc:sp:save:err:" + t.getMessage());
        }
    }

    /**
     * Retrieve last location from Sp.
     */
    public final LocationInfo loadCachedLocation() {
        try {
            String json = CollectTimeStore.getInstance().getString(SP_LOC_GPS_CACHE, null);
            if (TextUtils.isEmpty(json)) return null;
            JSONObject obj = new JSONObject(json);
            LocationInfo info = new LocationInfo();
            info.latitude = obj.optDouble("lat", 0);
            info.longitude = obj.optDouble("lng", 0);
            info.accuracy = obj.optDouble("acc", 0);
            info.altitude = obj.optDouble("alt", 0);
            info.bearing = obj.optDouble("bearing", 0);
            info.speed = obj.optDouble("speed", 0);
            info.time = obj.optLong("time", 0);
            info.fetchTime = obj.optLong("fetch", 0);
            info.provider = obj.optString("provider", "");
            info.mock = obj.optBoolean("mock", false);

            // Validate coordinates and timestamps.
            if (info.latitude == 0 && info.longitude == 0) {
                // purge invalid payload.
                clearCache();
                return null;
            }
            // fetchTime (when this process stored the fix) is preferred over the fix's own time,
            // and it falls back to the fix time only when fetchTime is not positive.
            long ts = info.fetchTime > 0 ? info.fetchTime : info.time;
            if (ts <= 0) {
                // purge invalid timestamp.
                clearCache();
                return null;
            }
            long ageMs = Math.abs(System.currentTimeMillis() - ts);
            if (ageMs > LOCATION_STALE_DEADLINE) {
                Logger.info("LocationUtils", "loc:sp:expired:age_s=" + (ageMs / 1000));
                clearCache();
                return null;
            }
            return info;
        } catch (Throwable e) {
            Logger.error("LocationUtils", "loc:sp:err:" + e.getMessage());
            return null;
        }
    }

    private static void clearCache() {
        try {
            CollectTimeStore.getInstance().remove(SP_LOC_GPS_CACHE);
        } catch (Throwable e) {
            Logger.error("LocationUtils", "loc:sp:clear:err:" + e.getMessage());
        }
    }

    /**
     * This is a non-forced query, so the platform is consulted only when shouldUseLastKnown allows
     * it. Otherwise the result is null (after the debounce check).
     */
    public final Location getLastKnownLocation(LocationManager manager, String provider) {
        return queryProvider(manager, provider, false);
    }

    /**
     * A query within 2 s of the last one for the same provider returns the stored result, possibly
     * null, without calling the platform. For example, two calls 1.5 s apart yield the same
     * object. A background-permission refusal returns before anything is stored.
     */
    private Location queryProvider(LocationManager manager, String provider, boolean forceRefresh) {
        if (manager == null || provider == null) {
            Logger.error("LocationUtils", "loc:get:null_param");
            return null;
        }
        long now = System.currentTimeMillis();
        CachedLocation cached = lastQueries.get(provider);
        if (cached != null && Math.abs(now - cached.time) < 2000L) {
            Logger.info("LocationUtils", "loc:hit:" + provider);
            return cached.location;
        }
        Location location = null;
        if (!isBackgroundLocationAllowed()) {
            return null;
        }
        try {
            boolean allowLegacyQueries = shouldUseLastKnown();
            // An unforced query reads the platform only when the data-collection conditions allow
            // it. Otherwise null is cached for 2 s.
            if (forceRefresh || allowLegacyQueries) {
                location = manager.getLastKnownLocation(provider);
            }
            Logger.info("LocationUtils", "loc:call:" + provider
                    + ":ret=" + (location != null));
        } catch (SecurityException e) {
            Logger.error("LocationUtils", "loc:err:perm:" + provider + ":" + e.getMessage());
        } catch (Throwable e) {
            Logger.error("LocationUtils",
                    "loc:err:" + provider + ":" + e.getMessage());
        }

        // Failed lookups are cached as null too, so the platform is not hit again for 2 s after an
        // exception.
        lastQueries.put(provider, new CachedLocation(location, now));
        return location;
    }

    private static LocationInfo toLocationInfo(Location location) {
        if (location == null) {
            return null;
        }
        LocationInfo info = new LocationInfo();
        info.latitude = location.getLatitude();
        info.longitude = location.getLongitude();
        info.accuracy = location.getAccuracy();
        info.bearing = location.getBearing();
        info.speed = location.getSpeed();
        info.altitude = location.getAltitude();
        info.provider = location.getProvider();
        info.time = location.getTime();
        // fetchTime records when this process received the fix, separately from the fix's own
        // time. requestFromProvider relies on it to tell a new fix from an old one.
        info.fetchTime = System.currentTimeMillis();
        info.mock = location.isFromMockProvider();
        return info;
    }

    // Entry points for the listener and task classes.
    public static LocationInfo accessToLocationInfo(LocationHelper helper, Location location) {
        return toLocationInfo(location);
    }

    public static void accessUpdateCache(LocationHelper helper, LocationInfo info) {
        helper.updateCache(info);
    }

    public static void accessCountDown(LocationHelper helper, CountDownLatch latch) {
        countDownSafely(latch);
    }

    /**
     * The force flag is captured before the request so dispatchPending can tell whether a forced
     * refresh arrived during the run. The finally block guarantees the dispatch, and with it the
     * release of isRunning, even if the request throws.
     */
    public static void runBackgroundRequest(LocationHelper helper) {
        boolean refreshInProgress = helper.isPendingRefresh();
        LocationInfo result = null;
        try {
            Logger.info("LocationUtils", "loc:bg:start request");
            result = helper.requestFromProvider(null);
            if (result != null) {
                helper.updateCache(result);
                Logger.info("LocationUtils", "loc:bg:ok");
            } else {
                Logger.info("LocationUtils", "loc:bg:failed");
            }
        } catch (Throwable e) {
            Logger.error("LocationUtils", "loc:bg:err:" + e.getMessage());
        } finally {
            helper.dispatchPending(result, refreshInProgress);
            Logger.info("LocationUtils", "loc:bg:done");
        }
    }

    /**
     * The controller's result is cast to Boolean. Any throwable, including a failed cast or a null
     * result, is treated as permission to proceed.
     */
    private static boolean shouldUseLastKnown() {
        try {
            return (Boolean) DataCollectionController.getInstance()
                    .checkAllConditions(1502, true, true, true,
                            false, false);
        } catch (Throwable e) {
            return true;
        }
    }

    /**
     * Best-provider retrieval with timeout guards.
     */
    private LocationInfo requestFromProvider(String excludeProvider) {
        boolean skipPassive = !hasCache;
        String best = null;

        // Choose provider.
        for (String p : PROVIDER_NAMES) {
            if (p.equals(excludeProvider)) continue;
            if (skipPassive && LocationManager.PASSIVE_PROVIDER.equals(p)) continue;
            if (isProviderUsable(p)) {
                best = p;
                Logger.info("LocationUtils", "loc:best_provider:" + p);
                break;
            }
        }

        boolean refreshInProgress = isPendingRefresh();

        // With no usable provider, a best-effort last-known fix (up to 5 min old) is tried, then
        // the persisted copy.
        if (best == null) {
            Logger.error("LocationUtils", "loc:no_provider");
            LocationInfo lastKnown = findLastKnownLocation(true, refreshInProgress);
            if (lastKnown != null) {
                return lastKnown;
            }
            return loadCachedLocation();
        }

        // An unforced refresh stops here when the data-collection conditions refuse it, without
        // trying last-known or disk.
        if (!refreshInProgress && !shouldUseLastKnown()) {
            Logger.info("LocationUtils", "loc:req:fail:po");
            return null;
        }

        if (!isBackgroundLocationAllowed()) {
            return null;
        }

        // Async update.
        CountDownLatch localLatch = new CountDownLatch(1);
        ProviderListener localListener = new ProviderListener(this, localLatch);
        try {
            long start = System.currentTimeMillis();
            synchronized (lock) {
                // The push-state check sits inside the same lock that shutdown takes, and
                // returning here still runs the finally cleanup.
                if (SDKStateManager.getInstance().isPushState()) {
                    return null;
                }
                listener = localListener;
                latch = localLatch;
                try {
                    startLocationThread();
                    if (locationManager == null) {
                        Logger.error("LocationUtils", "loc:req_err:null_param");
                        // Each failure path counts the latch down so the await below returns at
                        // once instead of waiting out the timeout.
                        countDownSafely(localLatch);
                    } else if (!isProviderUsable(best)) {
                        Logger.error("LocationUtils", "loc:req_err:provider_disabled:" + best);
                        countDownSafely(localLatch);
                    } else {
                        if (!isBackgroundLocationAllowed()) {
                            countDownSafely(localLatch);
                        } else {
                            // Updates arrive on the dedicated HandlerThread's looper rather than
                            // on the caller's thread, which is blocked on the latch.
                            locationManager.requestLocationUpdates(best, LOCATION_REQUEST_INTERVAL, 0, localListener,
                                    locationThread.getLooper());
                            Logger.info("LocationUtils", "loc:req_registered:" + best);
                        }
                    }
                } catch (Throwable e) {
                    Logger.error("LocationUtils", "loc:req_err:" + e.getMessage());
                    countDownSafely(localLatch);
                }
            }

            long timeoutMs;
            switch (best) {
                case LocationManager.PASSIVE_PROVIDER:
                    timeoutMs = TIMEOUT_PASSIVE;
                    break;
                case LocationManager.GPS_PROVIDER:
                    timeoutMs = TIMEOUT_GPS;
                    break;
                case LocationManager.NETWORK_PROVIDER:
                default:
                    timeoutMs = TIMEOUT_NETWORK;
                    break;
            }

            // A true result means the latch was counted down, whether by a delivered fix, a
            // registration failure or shutdown, so the cache is checked below before the result is
            // trusted.
            boolean completed = localLatch.await(timeoutMs, TimeUnit.MILLISECONDS);
            long elapsed = Math.abs(System.currentTimeMillis() - start) / 1000;
            if (completed) {
                LocationInfo result = cachedLocation.get();
                // A fix is accepted only if it was fetched at or after this request started. A
                // result from an earlier request or from the disk cache is rejected.
                if (result != null && result.fetchTime >= start) {
                    Logger.info("LocationUtils", "loc:req_ok:time=" + elapsed + "s");
                    return result;
                } else {
                    Logger.error("LocationUtils", "loc:req:fail:latch_ok:no_fresh");
                }
            } else {
                Logger.error("LocationUtils", "loc:req_timeout:"
                        + best + ":" + elapsed + "s");
            }

            // On timeout or a stale result, the best last-known fix within 5 min is tried before
            // falling back to another provider.
            LocationInfo fallback = findLastKnownLocation(true, isPendingRefresh());
            if (fallback != null) {
                return fallback;
            }

            if (excludeProvider == null) {
                Logger.info("LocationUtils", "loc:req_retry");
                return requestFromProvider(best);
            }
            return null;
        } catch (InterruptedException e) {
            Logger.error("LocationUtils", "loc:err:interrupted:" + e.getMessage());
            // The interrupt flag is restored so the executor thread can still see it.
            Thread.currentThread().interrupt();
            return null;
        } finally {
            // The listener is always unregistered and the latch released. The shared fields are
            // cleared only if they still belong to this request, so a newer request's listener is
            // not lost.
            cleanupRequest(localListener, localLatch);
            synchronized (lock) {
                if (listener == localListener) {
                    listener = null;
                    latch = null;
                }
            }
        }
    }

    /**
     * Candidates are compared in provider order. A candidate is dropped when it is more than 2 min
     * older than the best. It is kept when it is more accurate, or more than 2 min newer. A
     * slightly newer candidate is kept unless it is over 200 m worse. Anything else, including
     * equal time and accuracy, is dropped, so the earlier provider wins ties.
     */
    private LocationInfo findLastKnownLocation(boolean allowBestEffort, boolean forceRefresh) {
        Location bestLocation = null;
        try {
            for (String name : PROVIDER_NAMES) {
                try {
                    if (!isProviderUsable(name)) {
                        continue;
                    }
                    Location current = queryProvider(locationManager, name, forceRefresh);
                    if (current != null) {
                        Logger.info("LocationUtils", "loc:lk:" + name + ":ok");
                    }
                    if (current != null && bestLocation != null) {
                        long timeDelta = current.getTime() - bestLocation.getTime();
                        boolean isSignificantlyNewer =
                                timeDelta > LOCATION_VALIDITY_PASSIVE;
                        boolean isSignificantlyOlder = timeDelta < -LOCATION_VALIDITY_PASSIVE;
                        float accuracyDelta =
                                current.getAccuracy() - bestLocation.getAccuracy();
                        boolean isSignificantlyLessAccurate = accuracyDelta >
                                ACCURACY_TOLERANCE;
                        boolean isSignificantlyMoreAccurate = accuracyDelta < 0;
                        boolean isNewer = timeDelta > 0;
                        if (isSignificantlyOlder) {
                            current = null;
                        } else if (isSignificantlyMoreAccurate) {
                            // keep more accurate candidate
                        } else if (isSignificantlyNewer) {
                            // keep newer candidate
                        } else if (isNewer) {
                            if (isSignificantlyLessAccurate) {
                                // For example, a candidate 60 s newer with 250 m accuracy against
                                // a 30 m best has a delta of 220 m, which exceeds 200, so it is
                                // dropped.
                                current = null;
                            }
                        } else {
                            current = null;
                        }
                    }
                    if (current != null) {
                        bestLocation = current;
                    }
                } catch (Throwable ex) {
                    Logger.error("LocationUtils", "loc:lk:" + name + ":err:" + ex.getMessage());
                }
            }

            if (bestLocation != null) {
                long ageMs = Math.abs(System.currentTimeMillis() - bestLocation.getTime());
                // The fix is valid under 40 s old or, with best effort, under 5 min. Both calls in
                // this class pass true, so a fix 90 s old is accepted.
                boolean valid = ageMs < LOCATION_VALIDITY_ACTIVE
                        || allowBestEffort && ageMs < 300000L;
                if (valid) {
                    Logger.info("LocationUtils", "loc:lk:valid:age="
                            + ageMs + "ms,provider=" + bestLocation.getProvider());
                    return toLocationInfo(bestLocation);
                }
                Logger.info("LocationUtils", "loc:lk:old:age=" + ageMs + "ms");
                return null;
            }
            Logger.info("LocationUtils", "loc:lk:null");
            return null;
        } catch (Throwable t) {
            Logger.error("LocationUtils", "loc:lk:err:" + t.getMessage());
            return null;
        }
    }

    /**
     * An unknown provider name or a platform exception counts as unusable instead of propagating.
     */
    private boolean isProviderUsable(String provider) {
        try {
            return locationManager != null && locationManager.isProviderEnabled(provider);
        } catch (Throwable t) {
            Logger.error("LocationUtils", "loc:provider:err:" + t.getMessage());
            return false;
        }
    }

    private boolean isPendingRefresh() {
        synchronized (lock) {
            return refreshRequested;
        }
    }

    // Tear down listener and quit thread. Safe to call multiple times.
    public final void shutdown() {
        synchronized (lock) {
            pendingCallbacks.clear();
            refreshRequested = false;
            isRunning = false;
            // Drop listener + latch to release potential location callbacks.
            removeListener(listener);
            countDownSafely(latch);
        }
        synchronized (this) {
            if (locationThread != null) {
                locationThread.quit();
                locationThread = null;
            }
        }
    }

    private void removeListener(LocationListener listener) {
        try {
            if (locationManager != null && listener != null) {
                locationManager.removeUpdates(listener);
            }
        } catch (Throwable t) {
            Logger.error("LocationUtils", "loc:err:remove_updates:" + t.getMessage());
        }
    }

    /**
     * Removing the updates comes before releasing the latch, so the listener is detached before
     * control returns to code that may register another one.
     */
    private void cleanupRequest(LocationListener listener, CountDownLatch latch) {
        try {
            removeListener(listener);
            countDownSafely(latch);
        } catch (Throwable t) {
            Logger.error("LocationUtils", "loc:err:cleanup:" + t.getMessage());
        }
    }

    private static void countDownSafely(CountDownLatch latch) {
        try {
            // The count check makes repeated calls harmless, which cleanup and shutdown both rely
            // on.
            if (latch != null && latch.getCount() > 0) {
                latch.countDown();
            }
        } catch (Throwable t) {
            Logger.error("LocationUtils", "loc:signal:err:" + t.getMessage());
        }
    }

    /**
     * This is double-checked on the volatile field under this monitor. It also recreates the
     * thread when the previous one has died or been quit by shutdown.
     */
    private void startLocationThread() {
        if (locationThread == null || !locationThread.isAlive()) {
            synchronized (this) {
                if (locationThread == null || !locationThread.isAlive()) {
                    locationThread = new HandlerThread("jg_c_location");
                    locationThread.start();
                }
            }
        }
    }

}
