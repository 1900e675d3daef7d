/*
 * Keeps a registered identity (uid, password, register id, register time, device id) encrypted in
 * one SharedPreferences file, together with a version number under the ver key that each commit
 * raises by one. In the owner process, reads go through openPreferences, which migrates legacy
 * data the first time the store is empty. Other processes read a cached Bundle snapshot, taken
 * from the file or from snapshots pushed over MessageDispatcher and accepted by applySync. Writes
 * are allowed only in the owner process: a RecordingEditor logs every put and remove into a
 * WriteRecord, then commitAndSync bumps the version, commits, checks the xml on disk, runs the
 * record callback and pushes a new snapshot. stateLock serializes commits, migration and cache
 * updates.
 */
package cn.jiguang.identity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import cn.jiguang.config.ConfigKeys;
import cn.jiguang.ipc.MessageDispatcher;
import cn.jiguang.util.ProcessChecker;
import cn.jiguang.log.Logger;
import cn.jiguang.report.DiagReporter;
import cn.jiguang.report.ErrorReporter;
import cn.jiguang.util.AppUtils;
import cn.jiguang.util.ContextHolder;
import cn.jiguang.util.DeviceUtils;
import cn.jiguang.util.StringCipher;

import java.io.File;
import java.io.FileInputStream;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * 身份存储，基于 SharedPreferences。
 * <p>身份字段加密存储；非主进程通过 IPC 与主进程同步身份。
 * <p>每次持久化均基于 {@link SharedPreferences.Editor} 写入，并把整笔操作记入一个
 * {@link WriteRecord}，写盘之后校验磁盘上的 xml，结果经 {@link DiagReporter} 上报。
 */
public final class IdentityStore {

    /**
     * Used both as the preferences name and as the base of the file name; identityFile appends an
     * extension such as ".xml" or ".xml.bak" to find the file inside the app's shared_prefs
     * directory.
     */
    private static final String SP_NAME = "cn.jiguang.cache.identity_";

    /**
     * Values written here are 3 (registered) and 4 (cleared); isValidState also accepts 2 and 5.
     * snapshotState defaults a missing state to 1, which applySync rejects. The presence of this
     * key marks the store as initialized, and its absence triggers legacy migration.
     */
    private static final String K_STATE = "state";
    private static final String K_UID = "uid_n";
    private static final String K_PWD = "pwd_n";
    private static final String K_RID = "rid_n";
    private static final String K_RID_TIME = "rid_time";
    private static final String K_DEVICE_ID = "device_id_n";
    /**
     * Raised by bumpVersion on every commit and rewrite. verifyOnDisk looks for its exact value in
     * the xml, and applySync compares it to drop stale snapshots.
     */
    private static final String K_VER = "ver";
    /**
     * Exists only in snapshot Bundles and is never written to preferences; it carries the sender's
     * processToken.
     */
    private static final String K_TOKEN = "owner_token";

    // ========== 诊断 ==========
    private static final String DIAG_MODULE = "identity_sp";
    /**
     * These node names double as the stage and resultTag values: commit when the first commit
     * fails, and verify when the write succeeded only after a rewrite or with verification turned
     * off.
     */
    private static final String DIAG_NODE_COMMIT = "commit";
    private static final String DIAG_NODE_VERIFY = "verify";
    private static final String DIAG_NODE_PUBLISH = "publish";

    /**
     * With a value of 2, one write can be committed up to three times, each time with a fresh
     * version: once originally and twice as rewrites.
     */
    private static final int MAX_REWRITE = 2;

    // ========== 同步 ==========
    private static final String IPC_ACTION = "identitySync";
    // 非主进程缓存的身份快照
    private static volatile Bundle cachedState;
    // 当前快照来源进程的 token；token 变化时允许低版本同步覆盖
    private static long ownerToken;
    // 当前缓存快照的版本号
    private static long cachedVersion;

    /**
     * OR-ing with 1 makes the token odd and therefore never 0. loadState stores 0 as the owner
     * token for a locally loaded snapshot, so the first snapshot pushed by a real owner always
     * counts as a token change and is accepted whatever its version.
     */
    private static final long processToken = new SecureRandom().nextLong() | 1L;

    /**
     * Set both by requestSync and by an accepted applySync, so a fresh push also delays the next
     * sync request by syncIntervalMs.
     */
    private static volatile long lastSyncTime;
    private static volatile long syncIntervalMs = 5 * 1000;

    // 身份读写共享锁
    public static final Object stateLock = new Object();

    /**
     * Maps ciphertext to plaintext. A failed decryption is cached as "", so that ciphertext
     * returns "" from then on without calling the cipher again.
     */
    private static final ConcurrentHashMap<String, String> decryptCache = new ConcurrentHashMap<>();

    // ==================== 进程 ====================

    /**
     * 当前进程是否为主进程（身份 owner）
     */
    private static boolean isOwnerProcess(Context ctx) {
        // Any exception counts as not being the owner, so a failing check sends reads down the
        // snapshot path and blocks every write.
        try {
            return ProcessChecker.isOwnerProcess(ctx);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Pushes the whole snapshot, encrypted fields included. Errors are only logged, so the commit
     * result returned to callers does not depend on the push.
     */
    private static void pushToOtherProcesses(Context ctx, Bundle state) {
        try {
            String curProcess = ProcessChecker.getProcessName(ctx);
            String pkgName = ctx.getPackageName();
            // A message is sent only when the process name is known and equals the package
            // name (the owner). Otherwise the push does nothing.
            if (curProcess != null && curProcess.equals(pkgName)) {
                MessageDispatcher.getInstance().sendMessage(IPC_ACTION, state);
                Logger.debug("IdentityStore", "identity pushed to main process");
            }
        } catch (Throwable t) {
            Logger.debug("IdentityStore", "push identity failed, " + t.getMessage());
        }
    }

    // ==================== 文件 ====================
    public static File identityFile(Context ctx, String ext) {
        // Builds the path from dataDir instead of asking the preferences API. For example, ext
        // ".xml" gives dataDir/shared_prefs/ plus SP_NAME plus ".xml".
        return new File(new File(ctx.getApplicationInfo().dataDir, "shared_prefs"), SP_NAME + ext);
    }

    // ==================== 公共读接口 ====================

    public static long getUid(Context ctx) {
        // A missing, undecryptable or non-numeric uid gives 0, which hasCredential treats as
        // having no credential.
        return parseLongOr(readDecrypted(ctx, K_UID), 0L);
    }

    private static long parseLongOr(String v, long def) {
        try {
            // Empty input returns def without parsing; input such as "12a" throws inside the try
            // and also returns def.
            return TextUtils.isEmpty(v) ? def : Long.parseLong(v);
        } catch (Throwable t) {
            return def;
        }
    }

    public static String getRegisterId(Context ctx) {
        return readDecrypted(ctx, K_RID);
    }

    public static String getPassword(Context ctx) {
        return readDecrypted(ctx, K_PWD);
    }

    public static long getRegisterTime(Context ctx) {
        // The register time is stored as a plain long, not encrypted, so it is read directly
        // instead of through readDecrypted, with the same split between owner and snapshot.
        Context realCtx = resolveContext(ctx);
        if (realCtx == null) {
            return 0L;
        }
        if (isOwnerProcess(realCtx)) {
            return openPreferences(realCtx).getLong(K_RID_TIME, 0L);
        }
        return loadState(realCtx).getLong(K_RID_TIME, 0L);
    }

    public static String getDeviceId(Context ctx) {
        // Falls back to DeviceUtils when nothing is stored or decryption gives ""; the fallback
        // value is not saved here.
        String deviceId = readDecrypted(ctx, K_DEVICE_ID);
        if (TextUtils.isEmpty(deviceId)) {
            return DeviceUtils.getDeviceId(ctx);
        }
        return deviceId;
    }

    public static boolean hasCredential(Context context) {
        // Reads the store twice, once for the uid and once for the register id; both must be
        // present, with uid > 0 and a non-empty register id.
        return getUid(context) > 0 && !TextUtils.isEmpty(getRegisterId(context));
    }

    /**
     * 显式刷新，仅在主进程执行：必要时迁移旧数据，否则把当前身份推送出去。
     */
    public static void refresh(Context ctx) {
        Context realCtx = resolveContext(ctx);
        if (realCtx == null) {
            return;
        }
        // Outside the owner process refresh does nothing; those processes get their state from
        // pushes and loadState.
        if (!isOwnerProcess(realCtx)) {
            return;
        }

        coldCompareBefore(realCtx);

        SharedPreferences sp = getPreferences(realCtx);
        // When the store is empty, openPreferences migrates legacy data, and that migration pushes
        // its own snapshot if legacy data existed; otherwise the current state is pushed here.
        if (!sp.contains(K_STATE)) {
            openPreferences(realCtx);
        } else {
            Bundle state;
            // The snapshot is taken under the lock so it cannot capture a commit halfway; the IPC
            // push happens after the lock is released.
            synchronized (stateLock) {
                state = snapshotState(getPreferences(realCtx));
            }
            pushToOtherProcesses(realCtx, state);
        }
    }

    // ==================== 写事务 ====================

    /**
     * 写入注册身份：加版本号提交 -> 校验磁盘 -> 回调记录 -> 同步到其他进程。
     * {@link #checkWritable(Context, String)} 保证所有写入只能由 owner 进程发起。
     */
    public static boolean commitRegister(Context context, final long uid, final String pwd, final String rid,
                                         final String deviceId) {
        Context realCtx = resolveContext(context);
        if (!checkWritable(realCtx, "commitRegister")) {
            return false;
        }
        // The uid must be positive and the password and register id non-empty; the device id is
        // optional.
        if (uid <= 0 || TextUtils.isEmpty(pwd) || TextUtils.isEmpty(rid)) {
            Logger.warn("IdentityStore", "commitRegister reject, incomplete credential");
            return false;
        }
        // encrypt returns "" both for empty input and when the cipher returns null, so the empty
        // checks below catch every encryption failure.
        final String uidEnc = encrypt(String.valueOf(uid));
        final String pwdEnc = encrypt(pwd);
        final String ridEnc = encrypt(rid);
        if (TextUtils.isEmpty(uidEnc) || TextUtils.isEmpty(pwdEnc) || TextUtils.isEmpty(ridEnc)) {
            Logger.error("IdentityStore", "commitRegister reject, encrypt failed");
            publishDiag(realCtx, "encode", "commitRegister", null, -1, collectDiag(realCtx));
            return false;
        }
        // The same timestamp is stored as rid_time and passed to the record callback, so both
        // carry one value.
        final long now = System.currentTimeMillis();
        // This anonymous subclass captures the plaintext values for IdentityFileRecorder.
        // commitAndSync runs it after the commit whether or not the commit succeeded.
        final WriteRecord record = new WriteRecord("commitRegister") {
            @Override
            public void onRecorded(Context ctx) {
                IdentityFileRecorder.registerIdentity(ctx, this, uid, pwd, rid, deviceId, now);
            }
        };

        SharedPreferences.Editor editor = recordingEditor(realCtx, record)
                .putInt(K_STATE, 3)
                .putString(K_UID, uidEnc)
                .putString(K_PWD, pwdEnc)
                .putString(K_RID, ridEnc)
                .putLong(K_RID_TIME, now);

        // When the device id is empty or fails to encrypt, the device id key is left untouched, so
        // any previously stored device id stays.
        if (!TextUtils.isEmpty(deviceId)) {
            String deviceEnc = encrypt(deviceId);
            if (!TextUtils.isEmpty(deviceEnc)) {
                editor.putString(K_DEVICE_ID, deviceEnc);
            } else {
                Logger.error("IdentityStore",
                        "commitRegister deviceId encrypt failed, keep existing");
                publishDiag(realCtx, "encode", "commitRegister.deviceId",
                        null, -1, collectDiag(realCtx));
            }
        }

        return commitAndSync(realCtx, editor, record);
    }

    public static boolean commitClear(Context context, final boolean clearDeviceId) {
        Context realCtx = resolveContext(context);
        if (!checkWritable(realCtx, "commitClear")) {
            return false;
        }
        final WriteRecord record = new WriteRecord("commitClear") {
            @Override
            public void onRecorded(Context ctx) {
                IdentityFileRecorder.clearIdentity(ctx, this, clearDeviceId);
            }
        };
        // Each remove is logged in removedKeys; after a failed write, addApiCompare reports such a
        // key as 2 if it is gone and 3 if it is still present.
        SharedPreferences.Editor editor = recordingEditor(realCtx, record)
                .putInt(K_STATE, 4)
                .remove(K_UID)
                .remove(K_PWD)
                .remove(K_RID)
                .remove(K_RID_TIME);
        if (clearDeviceId) {
            editor.remove(K_DEVICE_ID);
        }
        return commitAndSync(realCtx, editor, record);
    }

    /**
     * 加版本号提交并校验、回调记录，然后把最新快照推送给其他进程。
     */
    private static boolean commitAndSync(Context ctx, SharedPreferences.Editor editor, WriteRecord record) {
        Bundle state;
        boolean ok;
        synchronized (stateLock) {
            // Runs before the version bump and the commit, inside the same lock, so the comparison
            // sees the state just before this write.
            coldCompareAfter(ctx);
            // bumpVersion puts ver into the same editor, so the new version and the data go to
            // disk in one commit.
            ok = commitWithVerify(ctx, bumpVersion(ctx, editor, record), record);
            try {
                // 不论提交结果如何，都执行记录回调
                record.onRecorded(ctx);
            } catch (Throwable t) {
                Logger.warn("IdentityStore", "record file skipped, " + t.getMessage());
            }
            // Taken inside the lock after the commit and the callback, so no other write can come
            // between them; it is pushed even when ok is false.
            state = snapshotState(getPreferences(ctx));
        }
        pushToOtherProcesses(ctx, state);
        return ok;
    }

    private static boolean commitWithVerify(Context ctx, SharedPreferences.Editor editor, WriteRecord record) {
        boolean ok = false;
        String error = null;
        String mode = DIAG_NODE_COMMIT;
        String tag = null;

        final String name = record.name;
        // Collected before the commit, so sz is the file size before this write, or -1 if the file
        // did not exist; the rewrite loop uses it to tell whether the xml ever existed.
        final JSONObject diag = collectDiag(ctx);
        final long start = SystemClock.elapsedRealtime();

        // 原始提交
        try {
            ok = editor.commit();
        } catch (Throwable t) {
            Logger.warn("IdentityStore", name + " failed, " + t.getMessage());
            error = t.toString();
        }
        Logger.debug("IdentityStore", name + ", ok=" + ok);

        // 磁盘上未见新版本号时，加版本号重新提交，最多 MAX_REWRITE 次
        int rewrites = 0;
        // Runs only after a successful commit and while verification is on; verifyOnDisk compares
        // the xml with the version now held in preferences.
        while (ok && !verifyDisabled && !verifyOnDisk(ctx)) {
            if (rewrites >= MAX_REWRITE) {
                // After two rewrites, if the file existed before the write or exists now, the
                // write counts as failed; otherwise verification is turned off for the process and
                // the write is accepted.
                if (diag.optLong("sz", -1) >= 0 || identityFile(ctx, ".xml").exists()) {
                    ok = false;
                    error = "verify failed after " + rewrites + " rewrites";
                    mode = "retry";
                    break;
                }
                // xml 始终未出现：视为非文件型 SharedPreferences，此后不再校验
                verifyDisabled = true;
                Logger.warn("IdentityStore",
                        name + " xml never appeared, treat as non-file SharedPreferences, skip verify from now on");
                tag = "nofile";
                break;
            }
            rewrites++;
            Logger.warn("IdentityStore", name + " verify mismatch, rewrite #" + rewrites);
            try {
                // The retry uses a plain editor that only carries a new version, for example 7,
                // then 8, then 9. bumpVersion still updates record.expVer and apiValues, so the
                // comparison expects the newest version.
                SharedPreferences.Editor retry = bumpVersion(ctx, getPreferences(ctx).edit(), record);
                ok = retry.commit();
                // error is set ahead of time but is only reported if ok ends up false.
                error = "rewrite #" + rewrites + " commit=false";
            } catch (Throwable rt) {
                ok = false;
                error = "rewrite #" + rewrites + " " + rt;
            }
            if (!ok) {
                mode = "retry";
            }
        }

        if (ok) {
            // Legacy data is cleared only after a successful or accepted write; otherwise it
            // stays, and loadState can still fall back to it while the state key is missing.
            LegacyStore.clear(ctx);
            // 重写后校验通过视为修复，作为 verify 上报
            if (tag == null && rewrites > 0) {
                tag = "repaired by rewrite #" + rewrites;
            }
            // A success is reported only when it has a tag, that is, it was repaired by a rewrite
            // or verification was turned off.
            if (tag != null) {
                addApiCompare(ctx, record, diag);
                long cost = SystemClock.elapsedRealtime() - start;
                publishDiag(ctx, DIAG_NODE_VERIFY, name, tag, cost, diag);
            }
        } else {
            addApiCompare(ctx, record, diag);
            long cost = SystemClock.elapsedRealtime() - start;
            publishDiag(ctx, mode, name, error, cost, diag);
        }
        record.committed = ok;
        // The tag is "ok" for a clean write, "verify" for a repaired write or one without a file,
        // and otherwise the failure mode, "commit" or "retry".
        record.resultTag = ok ? (tag != null ? DIAG_NODE_VERIFY : "ok") : mode;
        return ok;
    }

    private static void coldCompareBefore(Context ctx) {
        try {
            ColdCompare.compareBefore(ctx);
        } catch (Throwable t) {
            Logger.debug("IdentityStore", "cold compare skipped, " + t);
        }
    }

    private static void coldCompareAfter(Context ctx) {
        try {
            ColdCompare.compareAfter(ctx);
        } catch (Throwable t) {
            Logger.debug("IdentityStore", "cold compare skipped, " + t);
        }
    }

    private static SharedPreferences.Editor bumpVersion(
            Context ctx, SharedPreferences.Editor editor, WriteRecord record) {
        // The next version comes from the value now in preferences, for example a stored 5 gives
        // 6; it is also written into the record so addApiCompare checks it.
        long ver = getPreferences(ctx).getLong(K_VER, 0) + 1;
        record.expVer = ver;
        record.apiValues.put(K_VER, ver);
        return editor.putLong(K_VER, ver);
    }

    // ==================== xml 校验 ====================

    /**
     * 校验开关：一旦确认写入后 xml 始终不存在，本进程内即关闭校验。
     */
    private static volatile boolean verifyDisabled;

    /**
     * 读取磁盘上的 xml，检查其中的 {@link #K_VER} 是否与 SharedPreferences 当前版本号一致。
     */
    private static boolean verifyOnDisk(Context ctx) {
        FileInputStream is = null;
        try {
            File xml = identityFile(ctx, ".xml");
            if (!xml.exists()) {
                Logger.warn("IdentityStore", "verify: xml missing");
                return false;
            }
            is = new FileInputStream(xml);
            // Reads at most 64 KiB; a marker beyond that point is not seen, so verification fails
            // for larger files.
            int cap = (int) Math.min(xml.length(), 64 * 1024);
            byte[] buf = new byte[cap];
            int len = 0, n;
            // read may return fewer bytes than asked for, so the loop continues until the buffer
            // is full or the stream ends.
            while (len < cap && (n = is.read(buf, len, cap - len)) >= 0) {
                len += n;
            }
            String text = new String(buf, 0, len, "UTF-8");
            // <long name="ver" value="123" />
            long ver = getPreferences(ctx).getLong(K_VER, 0);
            // For example, with version 12 the text must contain name="ver" value="12".
            String marker = "name=\"" + K_VER + "\" value=\"" + ver + "\"";
            boolean ok = text.contains(marker);
            if (!ok) {
                Logger.warn("IdentityStore", "verify: " + marker + " not on disk, len=" + len);
            }
            return ok;
        } catch (Throwable t) {
            Logger.warn("IdentityStore", "verify failed, " + t.getMessage());
            return false;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Throwable ignored) {
                }
            }
        }
    }

    private static JSONObject collectDiag(Context ctx) {
        JSONObject diag = new JSONObject();
        try {
            File xml = identityFile(ctx, ".xml");
            // sz is -1 when the xml is missing; commitWithVerify and publishDiag both rely on that
            // meaning.
            diag.put("sz", xml.exists() ? xml.length() : -1);
            // .bak 是否存在
            diag.put("bak", identityFile(ctx, ".xml.bak").exists() ? 1 : 0);
            // 当前线程是否已被中断
            diag.put("intr", Thread.currentThread().isInterrupted() ? 1 : 0);
        } catch (Throwable t) {
            Logger.debug("IdentityStore", "collect diag failed, " + t.getMessage());
        }
        return diag;
    }

    /**
     * 发布诊断事件 + 文件指标 + 变更摘要。
     */
    private static void publishDiag(Context ctx, String stage, String action,
                                    String detail, long cost, JSONObject diag) {
        // sz is taken out of the JSON and passed to the report as its own argument.
        long sz = diag.optLong("sz", -1);
        diag.remove("sz");
        try {
            File xml = identityFile(ctx, ".xml");
            File dir = xml.getParentFile();
            diag.put("cost", cost);
            // 可用空间
            diag.put("free", new File(ctx.getApplicationInfo().dataDir).getUsableSpace());
            // 0=目录不存在, 1=不可写, 2=可写
            diag.put("dir", dir.exists() ? (dir.canWrite() ? 2 : 1) : 0);
            diag.put("legacy", LegacyStore.exists(ctx) ? 1 : 0);
            // SP 实现类
            diag.put("spc", getPreferences(ctx).getClass().getName());
        } catch (Throwable t) {
            Logger.debug("IdentityStore", "collect diag failed, " + t.getMessage());
        }
        DiagReporter.report(ctx, DIAG_MODULE, DIAG_NODE_PUBLISH, stage, sz, detail, action, diag);
    }

    /**
     * 拼装 api 对比摘要：把记录的写入操作与 SharedPreferences 当前数据逐项比对。
     */
    private static void addApiCompare(Context ctx, WriteRecord record, JSONObject diag) {
        try {
            diag.put("eid", record.eid);
            diag.put("event_time", record.timestamp);
            diag.put("exp_ver", record.expVer);

            Map<String, ?> apiView = getPreferences(ctx).getAll();
            JSONObject api = new JSONObject();
            for (Map.Entry<String, Object> e : record.apiValues.entrySet()) {
                Object exp = e.getValue();
                Object actual = apiView.get(e.getKey());
                int status; // 0=差异, 1=符合, 2=清除, 3=清除失败, -1=缺失, 4=类型不同
                if (actual == null) {
                    status = -1;
                } else if (exp == null || exp.getClass() != actual.getClass()) {
                    status = 4;
                } else {
                    status = exp.equals(actual) ? 1 : 0;
                }
                api.put(e.getKey(), status);
            }
            for (String k : record.removedKeys) {
                // A removed key that is still present gives 3; a key that is gone gives 2.
                api.put(k, apiView.containsKey(k) ? 3 : 2);
            }
            diag.put("api", api);
            Object liveVer = apiView.get(K_VER);
            // -1 when ver is missing or not stored as a Long.
            diag.put("api_ver", liveVer instanceof Long ? (Long) liveVer : -1);
        } catch (Throwable t) {
            Logger.debug("IdentityStore", "api compare failed, " + t.getMessage());
        }
    }

    // ==================== 内部 ====================

    /**
     * 某一次身份写入操作的汇总记录。
     * <p>{@link #apiValues} 与 {@link #removedKeys} 记录调用方执行的 api 操作，
     * 事后与实际 SharedPreferences 的数据比对。
     * <p>{@link #expVer} 记录写入的版本号。
     */
    public static class WriteRecord {
        public final String name;
        /**
         * 事件唯一 id。
         */
        public final String eid = newEventId();
        public final long timestamp = System.currentTimeMillis();
        public final Map<String, Object> apiValues = new HashMap<>();
        public final Set<String> removedKeys = new HashSet<String>();
        /**
         * Overwritten by every bumpVersion, so after rewrites it holds the version of the last
         * attempt.
         */
        public long expVer;

        public WriteRecord(String name) {
            this.name = name;
        }

        private static String newEventId() {
            try {
                return UUID.randomUUID().toString();
            } catch (Throwable t) {
                // Fallback id built from the clock when UUID generation throws.
                return "t" + System.currentTimeMillis() + "-" + System.nanoTime();
            }
        }

        /**
         * Set by commitWithVerify before onRecorded runs, so the callback can read the outcome.
         */
        public boolean committed;
        /**
         * 写入流程结束时的结果标签。
         * 取值:{@code ok} / {@code verify}(含重写修复) / {@code commit}(写盘失败) / {@code retry}(重写失败或校验持续失败)。
         */
        public String resultTag;

        /**
         * 记录回调：提交结束后执行。
         */
        public void onRecorded(Context ctx) {
        }
    }

    /**
     * SharedPreferences.Editor 的包装器，把每次写入和删除记入 {@link WriteRecord}。
     */
    public static final class RecordingEditor implements SharedPreferences.Editor {
        private final SharedPreferences.Editor delegate;
        private final WriteRecord record;

        public RecordingEditor(SharedPreferences.Editor delegate, WriteRecord record) {
            this.delegate = delegate;
            this.record = record;
        }

        private SharedPreferences.Editor recordValue(String key, Object value) {
            // The last operation on a key wins: a put cancels an earlier logged remove, and remove
            // drops an earlier logged put.
            record.removedKeys.remove(key);
            record.apiValues.put(key, value);
            return this;
        }

        @Override
        public SharedPreferences.Editor putString(String key, String value) {
            delegate.putString(key, value);
            return recordValue(key, value);
        }

        @Override
        public SharedPreferences.Editor putStringSet(String key, Set<String> values) {
            delegate.putStringSet(key, values);
            return recordValue(key, values);
        }

        @Override
        public SharedPreferences.Editor putInt(String key, int value) {
            delegate.putInt(key, value);
            return recordValue(key, value);
        }

        @Override
        public SharedPreferences.Editor putLong(String key, long value) {
            delegate.putLong(key, value);
            return recordValue(key, value);
        }

        @Override
        public SharedPreferences.Editor putFloat(String key, float value) {
            delegate.putFloat(key, value);
            return recordValue(key, value);
        }

        @Override
        public SharedPreferences.Editor putBoolean(String key, boolean value) {
            delegate.putBoolean(key, value);
            return recordValue(key, value);
        }

        @Override
        public SharedPreferences.Editor remove(String key) {
            delegate.remove(key);
            // 从 put 集合移除, 记录清除(无论是否存在)
            record.apiValues.remove(key);
            record.removedKeys.add(key);
            return this;
        }

        @Override
        public SharedPreferences.Editor clear() {
            // clear is passed on but not logged, so addApiCompare cannot see keys removed this
            // way.
            delegate.clear();
            return this;
        }

        @Override
        public boolean commit() {
            return delegate.commit();
        }

        @Override
        public void apply() {
            delegate.apply();
        }
    }

    private static SharedPreferences.Editor recordingEditor(Context ctx, WriteRecord record) {
        return new RecordingEditor(getPreferences(ctx).edit(), record);
    }

    private static Bundle snapshotState(SharedPreferences sp) {
        Bundle b = new Bundle();
        // Values are copied still encrypted. Missing keys get defaults, and the default state 1 is
        // one that isValidState rejects.
        b.putInt(K_STATE, sp.getInt(K_STATE, 1));
        b.putString(K_UID, sp.getString(K_UID, ""));
        b.putString(K_PWD, sp.getString(K_PWD, ""));
        b.putString(K_RID, sp.getString(K_RID, ""));
        b.putLong(K_RID_TIME, sp.getLong(K_RID_TIME, 0));
        b.putString(K_DEVICE_ID, sp.getString(K_DEVICE_ID, ""));
        b.putLong(K_VER, sp.getLong(K_VER, 0));
        b.putLong(K_TOKEN, processToken);
        return b;
    }

    public static boolean applySync(Context context, Bundle s) {
        try {
            Context realCtx = resolveContext(context);
            // Only non-owner processes accept a pushed snapshot, and it must contain a state.
            if (realCtx == null || s == null || !s.containsKey(K_STATE) || isOwnerProcess(realCtx)) {
                return false;
            }

            int incomingState = s.getInt(K_STATE);
            // Decryption is used only to validate; the cached Bundle keeps the encrypted values
            // for readDecrypted to decrypt later.
            long incomingUid = parseLongOr(decrypt(s.getString(K_UID)), 0L);
            String incomingPwd = decrypt(s.getString(K_PWD));
            String incomingRid = decrypt(s.getString(K_RID));
            if (!isValidState(incomingState, incomingUid, incomingPwd, incomingRid)) {
                Logger.warn("IdentityStore", "sync reject, state=" + incomingState);
                return false;
            }

            // A missing version or token reads as 0.
            long incomingVer = s.getLong(K_VER, 0);
            long incomingToken = s.getLong(K_TOKEN, 0);

            synchronized (stateLock) {
                // 同一 owner 的旧版本快照不覆盖缓存；token 变化则直接接受
                if (cachedState != null && incomingToken == ownerToken
                        && incomingVer < cachedVersion) {
                    Logger.warn("IdentityStore", "sync stale, ver=" + incomingVer + " < " + cachedVersion);
                    return false;
                }
                cachedState = new Bundle(s);
                ownerToken = incomingToken;
                cachedVersion = incomingVer;
                lastSyncTime = SystemClock.elapsedRealtime();
            }

            Logger.debug("IdentityStore", "identity synced, state=" + incomingState + ", ver=" + incomingVer);
            return true;
        } catch (Throwable t) {
            Logger.debug("IdentityStore", "apply sync failed, " + t.getMessage());
            return false;
        }
    }

    public static boolean isValidState(int state, long uid, String pwd, String rid) {
        // State 3 (registered) needs a full credential; 2, 4 and 5 need none; any other state,
        // including the default 1, is rejected.
        if (state == 3) {
            return uid > 0 && !TextUtils.isEmpty(pwd) && !TextUtils.isEmpty(rid);
        }
        return state == 2 || state == 4 || state == 5;
    }

    // ==================== 基础 ====================

    public static String encrypt(String s) {
        if (TextUtils.isEmpty(s)) {
            return "";
        }
        String v = StringCipher.encrypt(s, ConfigKeys.CIPHER_KEY);
        return v == null ? "" : v;
    }

    public static String decrypt(String s) {
        if (TextUtils.isEmpty(s)) {
            return "";
        }
        // The cache is keyed on the ciphertext, so a ciphertext seen before is never decrypted
        // again.
        String v = decryptCache.get(s);
        if (v == null) {
            String plain = StringCipher.decrypt(s, ConfigKeys.CIPHER_KEY);
            v = plain == null ? "" : plain;
            decryptCache.put(s, v);
        }
        return v;
    }

    public static SharedPreferences getPreferences(Context ctx) {
        return ctx.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    private static String readDecrypted(Context ctx, String key) {
        Context realCtx = resolveContext(ctx);
        if (realCtx == null) {
            return "";
        }
        String cipher;
        // The owner reads the file through openPreferences, which may migrate first; other
        // processes read the cached snapshot, which also triggers a throttled sync request.
        if (isOwnerProcess(realCtx)) {
            cipher = openPreferences(realCtx).getString(key, "");
        } else {
            cipher = loadState(realCtx).getString(key, "");
        }
        return decrypt(cipher);
    }

    /**
     * 打开 SP：冷启比对 -> 必要时执行旧数据迁移。
     */
    private static SharedPreferences openPreferences(Context ctx) {
        // Runs on every read in the owner process; migration is attempted only while the state key
        // is missing.
        coldCompareBefore(ctx);
        SharedPreferences sp = getPreferences(ctx);
        if (!sp.contains(K_STATE)) {
            migrateLegacy(ctx, sp);
        }
        return sp;
    }

    private static void migrateLegacy(Context ctx, SharedPreferences sp) {
        Bundle state;
        synchronized (stateLock) {
            // SP 已被并发初始化
            if (sp.contains(K_STATE)) {
                return;
            }
            // Without legacy data nothing is written and the store stays uninitialized.
            Bundle legacy = LegacyStore.load(ctx);
            if (legacy == null) {
                return;
            }
            coldCompareAfter(ctx);
            final WriteRecord rec = new WriteRecord("migrate");
            // Uses the same commit and verify path as normal writes, so a successful migration
            // also clears the legacy data; its outcome appears only in the record and the
            // diagnostics.
            commitWithVerify(ctx, bumpVersion(ctx, recordingEditor(ctx, rec), rec)
                    .putInt(K_STATE, legacy.getInt("state"))
                    .putString(K_UID, legacy.getString("uid_n", ""))
                    .putString(K_PWD, legacy.getString("pwd_n", ""))
                    .putString(K_RID, legacy.getString("rid_n", ""))
                    .putLong(K_RID_TIME, legacy.getLong("rid_time", 0))
                    .putString(K_DEVICE_ID, legacy.getString("device_id_n", "")), rec);
            state = snapshotState(sp);
        }
        pushToOtherProcesses(ctx, state);
    }

    private static Bundle loadState(Context ctx) {
        // Double-checked read of the volatile cache; the lock is taken only while nothing is
        // cached yet.
        Bundle state = cachedState;
        if (state == null) {
            synchronized (stateLock) {
                state = cachedState;
                if (state == null) {
                    SharedPreferences sp = getPreferences(ctx);
                    if (sp.contains(K_STATE)) {
                        state = snapshotState(sp);
                    } else {
                        // SP 中没有数据时读取 legacy 数据
                        state = LegacyStore.load(ctx);
                    }
                    // An empty result is not cached, so the next call tries the file and the
                    // legacy data again.
                    if (state == null) {
                        state = new Bundle();
                    } else {
                        cachedState = state;
                        // Token 0 cannot match any real processToken, so the next pushed snapshot
                        // replaces this local one whatever its version.
                        ownerToken = 0;
                        cachedVersion = state.getLong(K_VER, 0);
                    }
                }
            }
        }
        // Called on every snapshot read; requestSync sends at most one request per syncIntervalMs.
        requestSync(ctx);
        return state;
    }

    private static Context resolveContext(Context ctx) {
        if (ctx == null) {
            // A null context falls back to the holder's context, which may itself be null, and
            // callers check for that.
            return ContextHolder.getContext();
        }
        Context applicationContext = ctx.getApplicationContext();
        return applicationContext == null ? ctx : applicationContext;
    }

    private static void requestSync(Context ctx) {
        if (!AppUtils.isSyncEnabled(ctx)) {
            return;
        }
        long now = SystemClock.elapsedRealtime();
        // lastSyncTime 0 means no sync has been requested or accepted yet, so the first call
        // always sends.
        if (lastSyncTime == 0 || now - lastSyncTime >= syncIntervalMs) {
            lastSyncTime = now;
            try {
                MessageDispatcher.getInstance().requestSync();
            } catch (Throwable t) {
                Logger.debug("IdentityStore", "request sync failed, " + t.getMessage());
            }
        }
    }

    /**
     * 写入保护：拒绝非 owner 进程的数据写入。
     * <p>记录调用堆栈并通过 {@link ErrorReporter} 上报。
     */
    private static boolean checkWritable(Context ctx, String op) {
        if (ctx == null) {
            return false;
        }
        if (isOwnerProcess(ctx)) {
            return true;
        }
        String msg = "identity write violation, op=" + op + ", cur process is not owner";
        // Created only to capture the caller's stack for the log and the error report; it is never
        // thrown.
        Throwable throwable = new Throwable();
        Logger.error("IdentityStore", msg + "\n" + Log.getStackTraceString(throwable));
        ErrorReporter.report(ctx, op, throwable);
        return false;
    }
}
