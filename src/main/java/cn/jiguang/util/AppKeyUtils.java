package cn.jiguang.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public final class AppKeyUtils {
    /**
     * The application meta-data entry of the host app's manifest that holds the app key.
     */
    public static final String META_APP_KEY = "APP_KEY";

    /**
     * Reads the app key from the manifest meta-data. Gives null when there is no meta-data, no
     * such entry, or the package lookup throws.
     */
    public static String getAppKey(Context ctx) {
        try {
            ApplicationInfo info = ctx.getPackageManager()
                    .getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData == null ? null : info.metaData.getString(META_APP_KEY);
        } catch (Throwable e) {
            return null;
        }
    }
}
