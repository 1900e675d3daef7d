package cn.jiguang.commons.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

import cn.jiguang.util.ContextHolder;

final class PermissionChecker {

    /**
     * True when fine or coarse location is granted.
     */
    public static boolean hasLocationPermission() {
        // Coarse alone is enough, and callers cannot tell which of the two was granted.
        return hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                || hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    public static boolean hasPermission(String permission) {
        Context ctx = ContextHolder.getContext();
        // With no context the check fails, and the permission counts as not granted.
        return ctx != null && ctx.checkPermission(permission, Process.myPid(), Process.myUid())
                == PackageManager.PERMISSION_GRANTED;
    }
}
