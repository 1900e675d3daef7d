package cn.jiguang.identity;

import android.content.Context;
import android.os.Bundle;

import cn.jiguang.log.Logger;
import cn.jiguang.report.DiagReporter;

import java.io.File;

import org.json.JSONObject;

/**
 * Read-only access to the legacy identity record (no-backup dir, JSON payload), which
 * IdentityStore migrates into its preferences and then clears.
 */
final class LegacyStore {

    private static final String TAG = "LegacyStore";
    private static final String DIR_NAME = "jcore_identity";
    private static final String FILE_NAME = "identity_legacy";

    private static File dir(Context ctx) {
        return RecordFile.resolveNoBackupFile(ctx, DIR_NAME);
    }

    /**
     * The legacy identity (keys state, uid_n, pwd_n, rid_n, rid_time, device_id_n; credentials
     * encrypted as in the preferences), or null when there is none or it cannot be read.
     */
    static Bundle load(final Context ctx) {
        // Problems the record file runs into are reported under this file's name with the action
        // "load".
        byte[] raw = new RecordFile(dir(ctx), FILE_NAME, new RecordFile.RecordListener() {
            @Override
            public void onEvent(String kind, String stage, long length, String detail) {
                DiagReporter.report(ctx, FILE_NAME, kind, stage, length, detail, "load", null);
            }
        }).readOrReport();
        if (raw == null) {
            return null;
        }
        try {
            // A missing key falls back to 0 or an empty string, so a partial record still loads.
            JSONObject json = new JSONObject(new String(raw, "UTF-8"));
            Bundle b = new Bundle();
            b.putInt("state", json.optInt("state"));
            b.putString("uid_n", json.optString("uid_n", ""));
            b.putString("pwd_n", json.optString("pwd_n", ""));
            b.putString("rid_n", json.optString("rid_n", ""));
            b.putLong("rid_time", json.optLong("rid_time"));
            b.putString("device_id_n", json.optString("device_id_n", ""));
            return b;
        } catch (Throwable t) {
            Logger.warn(TAG, "legacy parse failed, " + t.getMessage());
            return null;
        }
    }

    static boolean exists(Context ctx) {
        // This checks only that the file is present; a present but unreadable file still counts.
        return new File(dir(ctx), FILE_NAME).exists();
    }

    static void clear(Context ctx) {
        File file = new File(dir(ctx), FILE_NAME);
        // A failed delete is only logged, so the record can be found again later.
        if (file.exists() && !file.delete()) {
            Logger.warn(TAG, "legacy clear failed");
        }
    }
}
