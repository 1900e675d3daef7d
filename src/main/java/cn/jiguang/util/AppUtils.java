package cn.jiguang.util;

import android.app.ActivityManager;
import android.content.Context;
import android.text.TextUtils;

import java.util.List;

public final class AppUtils {

    /**
     * True in a process other than the owner while the owner process runs, so there is someone to
     * sync from.
     */
    public static boolean isSyncEnabled(Context ctx) {
        // The owner process has nothing to sync from, so it never syncs.
        if (ProcessChecker.isOwnerProcess(ctx)) {
            return false;
        }
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
        // No activity service or no process list counts as sync disabled.
        if (processes == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo info : processes) {
            // A running process named after the package is the owner process, so there is a source
            // to sync from.
            if (TextUtils.equals(info.processName, ctx.getPackageName())) {
                return true;
            }
        }
        return false;
    }
}
