/*
 * Tracks pending identity write events by event id and emits diagnostic reports once the file
 * result is known. registerIdentity and clearIdentity store the outcome of the sp write from a
 * WriteRecord as a PendingReport, then run the matching IdentityFileProbe commit on the
 * "DELAY_TASK" executor. IdentityFileProbe later reports the file outcome through finishEvent or
 * finishEventIf, which find the pending entry by eid and pass it to reportEvent. Events that have
 * no pending entry, or were evicted after 32 newer ones, produce no report.
 */
package cn.jiguang.identity;

import android.content.Context;

import cn.jiguang.log.Logger;
import cn.jiguang.report.DiagReporter;
import cn.jiguang.task.TaskExecutor;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Reports identity file write results, matched to pending records by event id.
 */
final class IdentityFileRecorder {

    /**
     * Same name IdentityFileProbe uses, so both report under one file.
     */
    private static final String FILE_NAME = "identity_file_v1";

    /**
     * Holds the sp side of an event: its tag, whether that write succeeded and its result kind.
     */
    public static final class PendingReport {
        public final String spTag;
        public final boolean spOk;
        public final String spKind;

        public PendingReport(String spTag, boolean spOk, String spKind) {
            this.spTag = spTag;
            this.spOk = spOk;
            this.spKind = spKind;
        }
    }

    // Pending records keyed by event id; keeps at most 32 entries.
    private static final Map<String, PendingReport> PENDING = new LinkedHashMap<String, PendingReport>() {
        @Override
        public boolean removeEldestEntry(Map.Entry<String, PendingReport> eldest) {
            // Insertion order decides eviction: adding a 33rd entry drops the oldest, and that
            // event's later finish calls find nothing and report nothing.
            return size() > 32;
        }
    };


    /**
     * Reports the identity-file event for one generation.
     */
    private static void reportEvent(Context context, IdentityFileProbe.Identity candidate,
                                    PendingReport report, int attempt, boolean fileOk,
                                    String fileKind, String fileDetail,
                                    long costMs, long fileSize) {
        // Any failure, including in DiagReporter, is only logged. The last tag marks retries, for
        // example "sp1|final" for a successful sp write at attempt 2, or "sp0" for a failed one at
        // attempt 0.
        try {
            JSONObject ext = new JSONObject();
            ext.put("eid", candidate.eid);
            ext.put("event_time", candidate.timestamp);
            ext.put("sp_ok", report.spOk ? 1 : 0);
            ext.put("sp_k", report.spKind);
            ext.put("sp_ver", candidate.expVer);
            ext.put("file_ok", fileOk ? 1 : 0);
            ext.put("attempt", attempt);
            ext.put("gen", candidate.generation);
            ext.put("cost", costMs);
            long free = -1;
            try {
                // Free space falls back to -1 when it cannot be read.
                free = context.getFilesDir().getUsableSpace();
            } catch (Throwable ignored) {
            }
            ext.put("free", free);

            DiagReporter.report(context, FILE_NAME, "publish", fileKind, fileSize, fileDetail,
                    report.spTag, ext, "sp" + (report.spOk ? 1 : 0) + (attempt > 0 ? "|final" : ""));
        } catch (Throwable e) {
            Logger.error("IdentityFileRecorder", "report failed, " + e);
        }
    }

    /** Runs a task on the delay-task executor and logs failures. */
    public static void runAsync(Runnable task) {
        // A rejected post is only logged; the commit then never runs and its pending entry stays
        // until evicted.
        try {
            TaskExecutor.post("DELAY_TASK", new Runnable() {
                @Override
                public void run() {
                    try {
                        task.run();
                    } catch (Throwable e) {
                        Logger.error("IdentityFileRecorder", "file task failed, " + e);
                    }
                }
            });
        } catch (Throwable e) {
            Logger.error("IdentityFileRecorder", "file task rejected, " + e);
        }
    }

    /**
     * Removes the pending record and reports the file result.
     */
    public static void finishEvent(Context context, IdentityFileProbe.Identity candidate, int attempt,
                                   boolean fileOk, String fileKind, String fileDetail) {
        // Always removes the entry and reports cost and size as -1; a successful file result is
        // reported with kind "ok".
        PendingReport report;
        synchronized (PENDING) {
            report = PENDING.remove(candidate.eid);
        }
        if (report != null) {
            reportEvent(context, candidate, report, attempt, fileOk,
                    fileOk ? "ok" : fileKind, fileDetail, -1, -1);
        }
    }

    /**
     * On the first attempt, reports only when the sp or file write failed; on later attempts,
     * only the final result is reported. A final result removes the pending record.
     */
    public static void finishEventIf(Context context, IdentityFileProbe.Identity candidate, int attempt,
                                     boolean fileOk, String fileKind, String fileDetail,
                                     boolean removeAlways, long costMs, long fileSize) {
        PendingReport report;
        synchronized (PENDING) {
            // removeAlways marks a final result. A non-final attempt only peeks, so the entry
            // stays for later retries.
            report = removeAlways
                    ? PENDING.remove(candidate.eid)
                    : PENDING.get(candidate.eid);
        }
        if (report == null) {
            return;
        }
        // Example: a first attempt that succeeds with sp ok is removed silently. A failing first
        // attempt is reported and kept. Middle retries are silent, and the final attempt is
        // reported and removed. So one failing event can produce two reports.
        boolean shouldReport = attempt == 0 ? (!report.spOk || !fileOk) : removeAlways;
        if (shouldReport) {
            reportEvent(context, candidate, report, attempt, fileOk,
                    fileOk ? "ok" : (fileKind == null ? "fail" : fileKind),
                    fileDetail, costMs, fileSize);
        }
    }

    /**
     * Records the pending event and commits the registration asynchronously.
     */
    public static void registerIdentity(final Context context, IdentityStore.WriteRecord record,
                                        final long uid, final String password, final String regId,
                                        final String deviceId, final long runtime) {
        // The event fields are copied into finals so the async task reads the same values that
        // were stored as pending.
        final String eid = record.eid;
        final long timestamp = record.timestamp;
        final long expVer = record.expVer;
        // Stored before the task is posted, so the entry already exists when the commit finishes
        // on another thread.
        putPending(record);
        runAsync(new Runnable() {
            @Override
            public void run() {
                IdentityFileProbe.commitRegister(context, uid, password, regId,
                        deviceId, runtime, expVer, eid, timestamp);
            }
        });
    }

    /**
     * Records the pending event and commits the clear asynchronously.
     */
    public static void clearIdentity(final Context context, IdentityStore.WriteRecord record,
                                     final boolean clearDeviceId) {
        final String eid = record.eid;
        final long timestamp = record.timestamp;
        final long expVer = record.expVer;
        // Same order as registerIdentity: the pending entry exists before commitClear can report.
        putPending(record);
        runAsync(new Runnable() {
            @Override
            public void run() {
                IdentityFileProbe.commitClear(context, clearDeviceId, expVer, eid, timestamp);
            }
        });
    }

    private static void putPending(IdentityStore.WriteRecord record) {
        synchronized (PENDING) {
            // A repeated eid replaces the earlier entry's contents but keeps its place in the
            // eviction order.
            PENDING.put(record.eid,
                    new PendingReport(record.name, record.committed, record.resultTag));
        }
    }
}
