package cn.jiguang.util;

import android.content.Context;

/**
 * Holds the application context for the code that has none passed in.
 */
public final class ContextHolder {
    private static volatile Context context;

    public static Context getContext() {
        return context;
    }

    public static void setContext(Context ctx) {
        if (ctx != null) {
            // Prefer the application context so no Activity is held by this static field. A null
            // ctx leaves the held value as it was.
            Context app = ctx.getApplicationContext();
            context = app != null ? app : ctx;
        }
    }
}
