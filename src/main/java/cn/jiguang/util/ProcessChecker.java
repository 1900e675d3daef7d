package cn.jiguang.util;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Process;
import android.text.TextUtils;

public final class ProcessChecker {

    public static String getProcessName(Context ctx) {
        // From Android P on, the process name is read directly with no process scan.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return Application.getProcessName();
        }
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null && am.getRunningAppProcesses() != null) {
            for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
                // Match this process's entry by its pid.
                if (info.pid == Process.myPid()) {
                    return info.processName;
                }
            }
        }
        // Null when there is no process list or no entry for this pid. isOwnerProcess then returns
        // false.
        return null;
    }

    /**
     * The owner process is the one named after the package.
     */
    public static boolean isOwnerProcess(Context ctx) {
        return TextUtils.equals(getProcessName(ctx), ctx.getPackageName());
    }
}
