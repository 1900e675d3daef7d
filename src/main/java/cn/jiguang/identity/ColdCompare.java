package cn.jiguang.identity;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import cn.jiguang.log.Logger;
import cn.jiguang.report.DiagReporter;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Cold-start check, once per process before the first write: the identity file against the
 * identity preferences. A difference is reported through {@link DiagReporter}.
 */
final class ColdCompare {

    private static final String TAG = "ColdCompare";
    private static final AtomicBoolean DONE = new AtomicBoolean();

    /**
     * Before the owner first opens the preferences (reads, refresh).
     */
    static void compareBefore(Context ctx) {
        compare(ctx, "before");
    }

    /**
     * Right before a write (commit, migration), if no read came first.
     */
    static void compareAfter(Context ctx) {
        compare(ctx, "after");
    }

    private static void compare(Context ctx, String stage) {
        // compareBefore and compareAfter share this flag, so only the first call in the process
        // compares, whichever stage it comes from.
        if (!DONE.compareAndSet(false, true)) {
            return;
        }
        IdentityFileProbe.LoadSnapshot snap = IdentityFileProbe.loadSnapshot(ctx);
        SharedPreferences sp = IdentityStore.getPreferences(ctx);
        String diff;
        // Only the error kind is reported here; no field comparison runs.
        if (snap.ok && snap.identity == null) {
            // The file exists but could not be read.
            diff = snap.errorKind;
        } else {
            // A missing file compares as the initial identity, which matches empty preferences.
            IdentityFileProbe.Identity file = snap.identity != null
                    ? snap.identity : IdentityFileProbe.Identity.defaultIdentity();
            String uid = IdentityStore.decrypt(sp.getString("uid_n", ""));
            StringBuilder sb = new StringBuilder();
            // Each differing field adds a tag, for example state and rid give "st,rid,".
            if (file.state != sp.getInt("state", 1)) sb.append("st,");
            // A uid of 0 compares equal to an empty stored uid.
            if (!(file.uid == 0 ? "" : String.valueOf(file.uid)).equals(uid)) sb.append("uid,");
            if (!file.password.equals(IdentityStore.decrypt(sp.getString("pwd_n", "")))) sb.append("pwd,");
            if (!file.regId.equals(IdentityStore.decrypt(sp.getString("rid_n", "")))) sb.append("rid,");
            if (!file.deviceId.equals(IdentityStore.decrypt(sp.getString("device_id_n", "")))) sb.append("did,");
            // With no difference, diff stays null, which the check below treats as a match.
            diff = sb.length() == 0 ? null : sb.toString();
        }
        if (TextUtils.isEmpty(diff)) {
            Logger.debug(TAG, "identity file matches preferences, " + stage);
            return;
        }
        JSONObject ext = new JSONObject();
        // The extras are best effort: a failed put leaves the report with fewer keys.
        try {
            // -1 marks that no identity was read from the file.
            ext.put("gen", snap.identity == null ? -1 : snap.identity.generation);
            ext.put("file_ver", snap.identity == null ? -1 : snap.identity.expVer);
            ext.put("sp_ver", sp.getLong("ver", 0));
            ext.put("err", snap.errorDetail);
        } catch (Throwable ignored) {
        }
        Logger.warn(TAG, "identity file differs from preferences: " + diff);
        // The stage shows whether a read or a write triggered the one comparison.
        DiagReporter.report(ctx, "identity_file_v1", "cold", stage, snap.fileSize, diff, null, ext);
    }
}
