/*
 * Keeps one identity record as JSON in a file, with credential fields encrypted, plus a
 * process-wide cache of the most recently installed generation. Writes enter through
 * commitRegister or commitClear. Each checks that the caller is the owner process, takes LOCK,
 * loads the disk record into the cache once, builds the next identity one generation above the
 * current one, and persists it. persist round-trips the encoding through decodeIdentity before
 * writeVerified. On failure it caches a demoted copy and schedules delayed retries, which first
 * look for a newer or matching generation in the cache and on disk. File errors raised during an
 * operation land in a thread-local slot, so the result handed to IdentityFileRecorder carries the
 * first error kind and detail.
 */
package cn.jiguang.identity;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import cn.jiguang.config.ConfigKeys;
import cn.jiguang.log.Logger;
import cn.jiguang.util.ProcessChecker;
import cn.jiguang.task.TaskExecutor;
import cn.jiguang.util.ContextHolder;
import cn.jiguang.util.StringCipher;

import org.json.JSONObject;

/**
 * Cache and durable file storage for the identity record (identity_file_v1).
 * It reads the record from disk, writes new generations and retries failed writes.
 */
public final class IdentityFileProbe {

    private static final String TAG = "IdentityFileProbe";
    /**
     * Used as the file name for ProbeRecordFile and as the name in every error report;
     * IdentityFileRecorder reports under the same string.
     */
    private static final String FILE_NAME = "identity_file_v1";

    /**
     * Serializes commits, disk loads, persists and delayed retries within this process; getLock
     * exposes it so other callers can serialize with them.
     */
    private static final Object LOCK = new Object();
    /**
     * Created lazily by initStores together with FILE and null until the first store access;
     * installCache never lets it drop to a lower generation.
     */
    private static volatile CachedValue<Identity> CACHE;
    private static volatile ProbeRecordFile FILE;

    /**
     * Set once loadFromDisk has installed a decoded disk record; after that loadFromDisk returns
     * at once for the rest of the process.
     */
    private static volatile boolean INSTALLED = false;

    /**
     * Result of a read-only probe of the identity file.
     */
    public static final class LoadSnapshot {
        /**
         * Mirrors store.exists(), not decode success: a missing file gives false with no error
         * kind, and an exception thrown after the existence check leaves it true.
         */
        public boolean ok;
        /**
         * Null when the file is missing, the read returned nothing or decodeIdentity rejected the
         * bytes.
         */
        public Identity identity;
        /**
         * First kind recorded during the read, otherwise "frame" when the read returned null,
         * "decode" when decoding rejected the bytes, or "thrown".
         */
        public String errorKind;
        public String errorDetail;
        /**
         * Stays -1 when the file does not exist.
         */
        public long fileSize = -1;
    }

    // ---- event report context (thread-local) ----
    // Holds the first file error kind and detail of the current operation on this thread.
    private static final ThreadLocal<String[]> REPORT_CTX = new ThreadLocal<String[]>();

    private IdentityFileProbe() {
    }

    /**
     * Returns the shared identity disk-cache lock.
     */
    public static Object getLock() {
        return LOCK;
    }

    /**
     * Returns the shared registered-identity cache.
     */
    public static CachedValue<Identity> getCache() {
        // Can return null before anything has touched the store, because CACHE is built lazily.
        return CACHE;
    }

    /**
     * Returns the shared Probe identity record-file instance.
     */
    public static ProbeRecordFile getStore(Context context) {
        // The first call creates both FILE and CACHE.
        return getFileStore(context);
    }

    /**
     * Decodes and validates an identity record; returns null if it is rejected.
     */
    public static Identity decode(byte[] raw) {
        // A rejection also records a "read"/"decode" error into the current thread's report
        // context, if one is set.
        return decodeIdentity(raw);
    }

    /**
     * Reads a file snapshot without changing the cache or committing new file content.
     */
    public static LoadSnapshot loadSnapshot(Context context) {
        LoadSnapshot snapshot = new LoadSnapshot();
        snapshot.ok = true;
        // Installing the slot lets recordFileError, reached through the store listener and
        // decodeIdentity, capture the first error of this read into ctx[0] and ctx[1].
        String[] ctx = new String[2];
        REPORT_CTX.set(ctx);
        try {
            Context app = appContext(context);
            ProbeRecordFile store = getFileStore(app);
            snapshot.ok = store.exists();
            if (!snapshot.ok) {
                return snapshot;
            }
            snapshot.fileSize = store.fileSize();
            // The cache and INSTALLED are left alone here, so a snapshot never changes what later
            // commits build on.
            byte[] file = store.readOrReport();
            snapshot.identity = file == null ? null : decodeIdentity(file);
            if (snapshot.identity == null) {
                // Example: the bytes decode to gen=0, so decodeIdentity records kind "decode" with
                // detail "gen=0". That recorded kind wins over the fallback derived from the read
                // result.
                snapshot.errorKind = ctx[0] != null ? ctx[0] : (file == null ? "frame" : "decode");
                snapshot.errorDetail = ctx[1];
            }
            return snapshot;
        } catch (Throwable e) {
            snapshot.errorKind = "thrown";
            snapshot.errorDetail = String.valueOf(e);
            return snapshot;
        } finally {
            // Removed so later work on the same pooled thread does not inherit this read's errors.
            REPORT_CTX.remove();
        }
    }

    /**
     * Commits a registered identity; only the owner process may write.
     */
    public static boolean commitRegister(Context context, long uid, String password,
                                         String regId, String deviceId, long runtimeFlag, long expVer,
                                         String eid, long timestamp) {
        // A null context falls back to ContextHolder; a null result from that makes checkOwner
        // return false.
        Context app = appContext(context);
        if (!checkOwner(app, "commitRegister")) {
            return false;
        }
        // Mirrors the READY check in decodeIdentity, so any READY record written here can be read
        // back.
        if (uid <= 0 || TextUtils.isEmpty(password) || TextUtils.isEmpty(regId)) {
            Logger.info(TAG, "commitRegister reject, incomplete credential");
            return false;
        }
        synchronized (LOCK) {
            // The expected state is passed along only to describe the event when the file cannot
            // be opened.
            if (!ensureFileAccess(app, Identity.STATE_READY, expVer, eid, timestamp)) return false;
            // Must run before currentIdentity so a fresh process numbers from the disk record.
            // Example: disk holds gen 7 and the cache is empty, so the next write is gen 8.
            // Skipping it would restart at gen 1, below the disk record.
            loadFromDisk(app);
            Identity current = currentIdentity();
            // Preserve the existing deviceId when registration input does not provide a fresh value.
            String dev = TextUtils.isEmpty(deviceId) ? current.deviceId : deviceId;
            // The generation is always one above the cached or default identity; a stale cache
            // would give a number the retry path sees as superseded or conflicting.
            Identity next = new Identity(Identity.STATE_READY, uid, password, regId,
                    runtimeFlag, dev, current.generation + 1, eid, timestamp, expVer);
            // False means the first write failed; a retry may already be scheduled and can still
            // land later.
            return persist(app, next);
        }
    }

    /**
     * Commits a cleared identity; only the owner process may write.
     */
    public static boolean commitClear(Context context, boolean clearDeviceId, long expVer,
                                      String eid, long timestamp) {
        Context app = appContext(context);
        if (!checkOwner(app, "commitClear")) {
            return false;
        }
        synchronized (LOCK) {
            // The expected state is only used to describe a failed event.
            if (!ensureFileAccess(app, Identity.STATE_CLEARED, expVer, eid, timestamp)) return false;
            loadFromDisk(app);
            Identity current = currentIdentity();
            // clearDeviceId chooses between dropping the device id and carrying the current one
            // into the cleared record.
            String dev = clearDeviceId ? "" : current.deviceId;
            // A cleared record has uid 0, empty password and regId and runtime 0, which
            // decodeIdentity accepts because its credential rule only applies to READY.
            Identity next = new Identity(Identity.STATE_CLEARED, 0, "", "", 0, dev,
                    current.generation + 1, eid, timestamp, expVer);
            return persist(app, next);
        }
    }

    // ---- internal ----

    private static ProbeRecordFile getFileStore(Context context) {
        initStores(context);
        return FILE;
    }

    private static CachedValue<Identity> getCacheFor(Context context) {
        initStores(context);
        return CACHE;
    }

    /**
     * Double-checked initialization keyed on CACHE; FILE is assigned before the volatile CACHE, so
     * a thread that sees CACHE non-null also sees FILE.
     */
    private static void initStores(Context context) {
        if (CACHE != null) {
            return;
        }
        synchronized (IdentityFileProbe.class) {
            if (CACHE != null) {
                return;
            }
            // The listener keeps the application context when there is one, so reports do not hold
            // the caller's context.
            Context app = context.getApplicationContext();
            if (app == null) {
                app = context;
            }
            final Context appCtx = app;

            // Route file diagnostics to the active identity record-file operation.
            ProbeRecordFile store = new ProbeRecordFile(
                    ProbeRecordFile.resolveFile(context, "jcore_sp_diag_v1"), FILE_NAME,
                    new ProbeRecordFile.ProbeRecordListener() {
                        @Override
                        public void onEvent(String op, String kind, long fileSize, String detail) {
                            // Store errors enter recordFileError here, so they land in whichever
                            // report context the calling thread has set.
                            reportFileError(appCtx, FILE_NAME, op, kind, fileSize, detail);
                        }
                    });
            FILE = store;

            CACHE = new CachedValue<Identity>(store,
                    new CachedValue.ValueLoader<Identity>() {
                    });
        }
    }

    // ---- file IO ----

    /**
     * Loads the identity from disk into the cache once, before the owner process writes.
     */
    private static void loadFromDisk(Context context) {
        // Also skips when the cache is already filled, for example by an earlier persist in this
        // process, so disk is read at most until something is installed.
        if (INSTALLED || (CACHE != null && CACHE.get() != null)) return;
        try {
            byte[] file = getFileStore(context).readOrReport();
            Identity identity = file == null ? null : decodeIdentity(file);
            if (identity != null) {
                installCache(context, identity);
                INSTALLED = true;
            } else if (getFileStore(context).exists()) {
                Logger.warn(TAG, "owner load: file exists but unreadable, identity will be rebuilt");
                recordFileError(context, FILE_NAME, "load", "rebuild",
                        getFileStore(context).fileSize(), file == null ? "frame" : "decode");
            }
        } catch (Throwable e) {
            // Failures are only logged; the caller goes on with whatever identity is cached.
            Logger.error(TAG, "owner load failed, " + e);
        }
    }

    /**
     * Rejects only strictly older candidates; an equal generation replaces the cached one.
     * Example: cached gen 5, candidate 4 is skipped, while a durable gen 5 replaces its demoted
     * gen 5 copy.
     */
    private static void installCache(Context context, Identity candidate) {
        CachedValue<Identity> cache = getCacheFor(context);
        Identity current = cache.get();
        if (current != null && current.generation > candidate.generation) {
            Logger.info(TAG, "install skip, stale gen=" + candidate.generation
                    + " < cur=" + current.generation);
            return;
        }
        cache.set(candidate);
    }

    // ---- persist ----

    /**
     * Checks that the identity file can be opened; otherwise reports the event as thrown.
     */
    private static boolean ensureFileAccess(Context context, int expState, long expVer,
                                            String eid, long timestamp) {
        // Can only fail while the store is being created; once FILE and CACHE exist this returns
        // true.
        try {
            getFileStore(context);
            return true;
        } catch (Throwable e) {
            Logger.info(TAG, "file unavailable, skip event, " + e.getMessage());
            // The placeholder carries the expected state and the event fields, so the pending
            // entry with the same eid is removed and reported as a final "thrown" failure at
            // attempt 0.
            IdentityFileRecorder.finishEventIf(context, new Identity(expState, 0, "", "", 0, "",
                            0, eid, timestamp, expVer),
                    0, false, "thrown", String.valueOf(e), true, 0, -1);
            return false;
        }
    }

    private static Identity currentIdentity() {
        Identity current = CACHE == null ? null : CACHE.get();
        // With nothing cached, the default identity supplies generation 0, so the first record
        // written is gen 1.
        return current == null ? Identity.defaultIdentity() : current;
    }

    private static boolean persist(Context context, Identity candidate) {
        // A direct commit is always attempt 0; retries come through persistGuarded with higher
        // attempt numbers.
        return persistGuarded(context, candidate, 0);
    }

    private static boolean persistGuarded(Context context, Identity candidate, int attempt) {
        // Each attempt gets a fresh context, so an earlier attempt's error cannot become this
        // attempt's reason; finally always clears it.
        REPORT_CTX.set(new String[2]);
        try {
            return persistIdentity(context, candidate, attempt, SystemClock.elapsedRealtime());
        } finally {
            REPORT_CTX.remove();
        }
    }

    private static boolean persistIdentity(Context context, Identity candidate, int attempt, long t0) {
        byte[] bytes = encodeIdentity(candidate);
        boolean ok = false;
        String failReason = null;
        // An encode failure writes nothing and schedules no retry; the result is reported as final
        // with reason "encode".
        if (bytes == null) {
            failReason = "encode";
        } else if (decodeIdentity(bytes) == null) {
            // Encodings accepted for storage must pass the same decodeIdentity validation used by readers.
            failReason = "encode";
            // Rejected before touching the file, so an unreadable record can never replace a
            // readable one.
            Logger.error(TAG, "publish reject, encode round-trip fail, state=" + candidate.state);
            recordFileError(context, FILE_NAME, "publish", "encode",
                    currentFileSize(context), "state=" + candidate.state
                            + ", gen=" + candidate.generation);
        } else {
            try {
                // An exception is treated like a failed write: ok stays false and "thrown" becomes
                // the context's first error if none was recorded yet.
                ok = getFileStore(context).writeVerified(bytes);
            } catch (Throwable e) {
                Logger.error(TAG, "publish error, " + e);
                recordFileError(context, FILE_NAME, "publish", "thrown",
                        currentFileSize(context), "gen=" + candidate.generation + ", " + e);
            }
            if (ok) {
                // The durable candidate replaces the cache, including a demoted copy of the same
                // generation.
                installCache(context, candidate);
                Logger.debug(TAG, "identity durable, state=" + candidate.state
                        + ", gen=" + candidate.generation);
            } else {
                // Publish failed: cache a demoted copy and schedule a retry.
                try {
                    // READY is cached as LOGGED_IN with the same generation and credentials until
                    // it is on disk; other states are cached unchanged.
                    installCache(context, demoteReady(candidate));
                } catch (Throwable cacheErr) {
                    Logger.error(TAG, "install pending failed, " + cacheErr);
                }
                // scheduleRetry itself ends the chain once attempt reaches MAX_ATTEMPTS.
                scheduleRetry(context, candidate, attempt);
            }
            // Attempts run from 0 to MAX_ATTEMPTS. The last one's failure is final and reported
            // with reason "retry".
            boolean exhausted = !ok && attempt >= MAX_ATTEMPTS;
            // The result is final on success or once retries are exhausted.
            reportResult(context, candidate, attempt, ok, exhausted ? "retry" : null,
                    ok || exhausted, t0);
            return ok;
        }
        // Reached only on an encode failure, which is final at any attempt number.
        reportResult(context, candidate, attempt, ok, failReason, true, t0);
        return ok;
    }

    /**
     * Without a final reason, a failure takes the context's first recorded kind. With one, the
     * detail prefixes that kind. Example: attempt 3 fails with context ["thrown", "gen=4, e"],
     * giving reason "retry" and detail "thrown, gen=4, e". On success the reason passed on is
     * null.
     */
    private static void reportResult(Context context, Identity candidate, int attempt, boolean ok,
                                     String finalReason, boolean finalAttempt, long t0) {
        try {
            String[] ctx = REPORT_CTX.get();
            String reason = finalReason;
            if (!ok && reason == null && ctx != null) {
                reason = ctx[0];
            }
            String detail = null;
            if (ctx != null) {
                detail = finalReason != null && ctx[0] != null
                        ? ctx[0] + ", " + ctx[1] : ctx[1];
            }
            // Measured from t0, taken when persistGuarded began this attempt, so it covers
            // encoding, the write and cache installation.
            long elapsed = SystemClock.elapsedRealtime() - t0;
            IdentityFileRecorder.finishEventIf(context, candidate, attempt, ok,
                    ok ? null : reason, detail, finalAttempt, elapsed, currentFileSize(context));
        } catch (Throwable e) {
            Logger.error(TAG, "notify result failed, " + e);
        }
    }

    /**
     * Checks value-change writes and reports errors if the caller is not the owner process.
     */
    private static boolean checkOwner(Context context, String op) {
        if (context == null) {
            return false;
        }
        if (isOwnerProcess(context)) {
            return true;
        }
        String msg = "identity write violation, op=" + op + ", cur process is not owner";
        // Created only to put the caller's stack trace into the log; nothing is thrown.
        Throwable throwable = new Throwable();
        Logger.error(TAG, msg + "\n" + Log.getStackTraceString(throwable));
        return false;
    }

    private static boolean isOwnerProcess(Context context) {
        try {
            return ProcessChecker.isOwnerProcess(context);
        } catch (Throwable t) {
            return false;
        }
    }

    private static Context appContext(Context context) {
        if (context == null) {
            return ContextHolder.getContext();
        }
        Context app = context.getApplicationContext();
        return app == null ? context : app;
    }

    /**
     * Indexed by the attempt that just failed: attempt 0 waits 5000 ms, attempt 1 waits 30000 ms,
     * attempt 2 waits 120000 ms.
     */
    private static final long[] RETRY_DELAYS_MS = {5000, 30000, 120000};
    /**
     * Equals the number of delays, 3, which is also the highest attempt number persistIdentity
     * runs.
     */
    private static final int MAX_ATTEMPTS = RETRY_DELAYS_MS.length;

    /**
     * Returns -1 when the store cannot be reached, so reporting never throws from here.
     */
    private static long currentFileSize(Context context) {
        try {
            return getFileStore(context).fileSize();
        } catch (Throwable t) {
            return -1;
        }
    }

    /**
     * Uses ContextHolder because decodeIdentity has no context, and swallows every error so
     * reporting cannot change a decode result.
     */
    private static void recordReadError(byte[] file, String detail) {
        try {
            Context ctx = ContextHolder.getContext();
            recordFileError(ctx, FILE_NAME, "read", "decode",
                    ctx == null ? -1 : getFileStore(ctx).fileSize(), detail);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Keeps the generation and event fields, so a later durable write or a landed retry can
     * replace this copy in the cache.
     */
    private static Identity demoteReady(Identity candidate) {
        if (candidate.state != Identity.STATE_READY) {
            return candidate;
        }
        return new Identity(Identity.STATE_LOGGED_IN, candidate.uid, candidate.password,
                candidate.regId, candidate.runtime, candidate.deviceId, candidate.generation,
                candidate.eid, candidate.timestamp, candidate.expVer);
    }

    /**
     * Persists an identity as the given attempt number.
     */
    public static boolean persistWithRetry(Context context, Identity candidate, int attempt) {
        // Runs one persist as the given attempt under the same final and retry rules; callers are
        // expected to hold LOCK as the other write paths do.
        return persistGuarded(context, candidate, attempt);
    }

    private static void scheduleRetry(final Context context, final Identity candidate, final int attempt) {
        // At the limit no task is posted and a "retry" error is recorded; persistIdentity reports
        // the final result itself.
        if (attempt >= MAX_ATTEMPTS) {
            Logger.info(TAG, "identity persist retry exhausted, gen=" + candidate.generation);
            recordFileError(context, FILE_NAME, "publish", "retry",
                    currentFileSize(context), "gen=" + candidate.generation
                            + ", max=" + MAX_ATTEMPTS);
            return;
        }
        final Context appCtx = appContext(context);
        // The min keeps the index inside the table even for an attempt past its end.
        final long delay = RETRY_DELAYS_MS[Math.min(attempt, RETRY_DELAYS_MS.length - 1)];
        Logger.info(TAG, "identity persist failed, retry in " + delay + "ms");
        // The task runs later on the "DELAY_TASK" executor and takes LOCK, so it is ordered
        // against commits.
        TaskExecutor.postDelayed("DELAY_TASK", new Runnable() {
            @Override
            public void run() {
                synchronized (LOCK) {
                    Identity cur = CACHE == null ? null : CACHE.get();
                    // A higher cached generation means a later commit replaced this one, so it is
                    // reported as "superseded" and not rewritten.
                    if (cur != null && cur.generation > candidate.generation) {
                        IdentityFileRecorder.finishEvent(appCtx, candidate, attempt + 1, false,
                                "superseded", "cache gen=" + cur.generation);
                        return;
                    }
                    Identity disk = null;
                    try {
                        // Verify through decoded identity instead of comparing raw file bytes.
                        byte[] file = getFileStore(appCtx).readOrReport();
                        if (file != null) {
                            disk = decodeIdentity(file);
                        }
                    } catch (Throwable ignored) {
                    }
                    // A disk generation at or above the candidate ends the chain; an older or
                    // unreadable record falls through to another persist at attempt + 1.
                    if (disk != null && disk.generation >= candidate.generation) {
                        if (disk.generation > candidate.generation) {
                            // A newer generation is already on disk.
                            IdentityFileRecorder.finishEvent(appCtx, candidate, attempt + 1, false,
                                    "superseded", "disk gen=" + disk.generation);
                        } else if (candidate.eid != null && candidate.eid.equals(disk.eid)) {
                            // Same generation and same event id means this retry landed, so the
                            // durable identity replaces the demoted cached copy.
                            installCache(appCtx, candidate);
                            // Reported as a success at attempt + 1 even though this task wrote
                            // nothing itself.
                            IdentityFileRecorder.finishEvent(appCtx, candidate, attempt + 1, true,
                                    null, "landed");
                        } else {
                            // Same generation with a different event id: another write took that
                            // number, so this event fails as "conflict".
                            IdentityFileRecorder.finishEvent(appCtx, candidate, attempt + 1, false,
                                    "conflict", "same gen, disk eid=" + disk.eid);
                        }
                        return;
                    }
                    // Disk identity is still older or unreadable, so continue retrying.
                    persistGuarded(appCtx, candidate, attempt + 1);
                }
            }
        }, delay);
    }

    // ---- codec ----

    /**
     * Encodes identity as JSON and encrypts credential fields with the shared key.
     */
    private static byte[] encodeIdentity(Identity identity) {
        // Only uid, password, regId and deviceId are encrypted; generation, state, runtime and the
        // event fields are stored in plain JSON.
        try {
            JSONObject json = new JSONObject();
            json.put("g", identity.generation);
            json.put("event_id", identity.eid);
            json.put("event_time_ms", identity.timestamp);
            json.put("sp_ver", identity.expVer);
            json.put("st", identity.state);
            json.put("uid", encryptField(String.valueOf(identity.uid)));
            json.put("pwd", encryptField(identity.password));
            json.put("rid", encryptField(identity.regId));
            json.put("rt", identity.runtime);
            json.put("did", encryptField(identity.deviceId));
            return json.toString().getBytes("UTF-8");
        } catch (Throwable e) {
            Logger.error(TAG, "encode failed, " + e);
            return null;
        }
    }

    /**
     * Decrypts credential fields and validates generation, state, uid, and credential completeness.
     */
    private static Identity decodeIdentity(byte[] raw) {
        try {
            // The text must be valid UTF-8 JSON; a missing "g" or "st" throws and is rejected in
            // the catch below.
            JSONObject json = new JSONObject(new String(raw, "UTF-8"));
            long generation = json.getLong("g");
            // The default identity's gen 0 is never valid on disk; every commit writes at least
            // gen 1.
            if (generation <= 0) {
                Logger.info(TAG, "decode reject, bad gen=" + generation);
                recordReadError(raw, "gen=" + generation);
                return null;
            }
            int state = json.getInt("st");
            // STATE_UNLOGIN is not among the accepted values, so a record in that state is
            // rejected.
            if (state != Identity.STATE_LOGGED_IN && state != Identity.STATE_READY
                    && state != Identity.STATE_CLEARED && state != 5) {
                Logger.info(TAG, "decode reject, bad state=" + state);
                recordReadError(raw, "state=" + state);
                return null;
            }
            // A missing field or a failed decryption becomes "", and an unparsable uid becomes 0.
            String uidPlain = decryptField(json.optString("uid", ""));
            long uid = parseLongOr(uidPlain, 0);
            String password = decryptField(json.optString("pwd", ""));
            String regId = decryptField(json.optString("rid", ""));
            long runtime = json.optLong("rt", 0);
            String deviceId = decryptField(json.optString("did", ""));
            // Catches READY records whose credentials were lost, for example a password that
            // failed to decrypt.
            if (state == Identity.STATE_READY
                    && (uid <= 0 || TextUtils.isEmpty(password) || TextUtils.isEmpty(regId))) {
                Logger.info(TAG, "decode reject, READY without valid credential");
                recordReadError(raw, "cred");
                return null;
            }
            // The event fields are optional and default to "" and 0.
            return new Identity(state, uid, password, regId, runtime, deviceId, generation,
                    json.optString("event_id", ""), json.optLong("event_time_ms", 0),
                    json.optLong("sp_ver", 0));
        } catch (Throwable e) {
            Logger.info(TAG, "decode failed, " + e.getMessage());
            recordReadError(raw, String.valueOf(e));
            return null;
        }
    }

    /**
     * Empty input skips the cipher and stays "". A null cipher result is also stored as "", which
     * decodes back to an empty value.
     */
    private static String encryptField(String plain) {
        if (TextUtils.isEmpty(plain)) {
            return "";
        }
        String cipher = StringCipher.encrypt(plain, ConfigKeys.CIPHER_KEY);
        return cipher == null ? "" : cipher;
    }

    /**
     * Mirrors encryptField: "" maps to "" and a failed decryption maps to "".
     */
    private static String decryptField(String cipher) {
        if (TextUtils.isEmpty(cipher)) {
            return "";
        }
        String plain = StringCipher.decrypt(cipher, ConfigKeys.CIPHER_KEY);
        return plain == null ? "" : plain;
    }

    /**
     * Example: "123" gives 123, while "" or "abc" gives the fallback.
     */
    private static long parseLongOr(String value, long fallback) {
        try {
            return TextUtils.isEmpty(value) ? fallback : Long.parseLong(value);
        } catch (Throwable t) {
            return fallback;
        }
    }

    // ---- business model ----

    /**
     * Identity state stored in the identity file; each write carries a higher generation.
     */
    public static final class Identity {
        public static final int STATE_UNLOGIN = 1;
        public static final int STATE_LOGGED_IN = 2;
        public static final int STATE_READY = 3;
        public static final int STATE_CLEARED = 4;

        /**
         * Holds STATE_LOGGED_IN, STATE_READY or STATE_CLEARED when built by the commit paths; a
         * demoted READY copy is held as LOGGED_IN.
         */
        public final int state;
        public final long uid;
        public final String password;
        public final String regId;
        public final long runtime;
        public final String deviceId;
        /**
         * Every commit writes one above the current value; installCache and the retry task compare
         * it to order records.
         */
        public final long generation;
        // event fields used to match file results with pending reports.
        public final String eid;
        public final long timestamp;
        public final long expVer;

        /**
         * No checks here; commitRegister and decodeIdentity apply the credential and range rules.
         */
        public Identity(int state, long uid, String password, String regId, long runtime,
                        String deviceId, long generation,
                        String eid, long timestamp, long expVer) {
            this.state = state;
            this.uid = uid;
            this.password = password;
            this.regId = regId;
            this.runtime = runtime;
            this.deviceId = deviceId;
            this.generation = generation;
            this.eid = eid;
            this.timestamp = timestamp;
            this.expVer = expVer;
        }

        /**
         * Initial state with generation zero, used when nothing is cached yet.
         */
        public static Identity defaultIdentity() {
            // Generation 0 makes the first commit in a process with nothing cached or loaded write
            // gen 1.
            return new Identity(STATE_UNLOGIN, 0, "", "", 0, "", 0, "", 0, 0);
        }
    }

    /**
     * Public entry used by the store listener; it forwards unchanged to recordFileError.
     */
    public static void reportFileError(Context context, String name, String op, String kind,
                                       long fileSize, String detail) {
        recordFileError(context, name, op, kind, fileSize, detail);
    }

    private static void recordFileError(Context context, String name, String op, String kind,
                                        long fileSize, String detail) {
        // Every error is logged with its op, kind and size, even when it does not reach the report
        // context.
        Logger.info(TAG, "file error, op=" + op + ", kind=" + kind + ", size=" + fileSize);
        String[] ctx = REPORT_CTX.get();
        // Keeps only the first kind and detail of the current operation, and only while a context
        // is set; later errors are only logged.
        if (ctx != null && ctx[0] == null) {
            ctx[0] = kind;
            ctx[1] = detail;
        }
    }
}
