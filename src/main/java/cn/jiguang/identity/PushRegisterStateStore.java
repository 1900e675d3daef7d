/*
 * Keeps one boolean, whether push is unregistered, in a private SharedPreferences file and caches
 * it in a static volatile field. isUnregistered() returns the cache and loads from preferences
 * only on the first miss, using double-checked locking on the class. setUnregistered() writes only
 * in the owner process, as ProcessChecker decides, and refreshes the cache after committing, while
 * updateMemory() changes only the cache. A null context falls back to ContextHolder's context.
 */
package cn.jiguang.identity;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.Nullable;

import cn.jiguang.log.Logger;
import cn.jiguang.util.ProcessChecker;
import cn.jiguang.report.ErrorReporter;
import cn.jiguang.util.ContextHolder;

/**
 * 推送注册状态存储：是否已注销推送，持久化在 SharedPreferences，并在内存中缓存。
 */
public final class PushRegisterStateStore {

    /**
     * SharedPreferences 文件名
     */
    private static final String PUSH_REGISTER_STATE_DATA = "cn.jpush.android.push_register";

    /**
     * 是否已注销的 key
     */
    private static final String KEY_PUSH_UNREGISTERED = "is_push_unregistered";

    /**
     * null means not yet loaded; once non-null, isUnregistered() returns it without touching
     * preferences.
     */
    private static volatile Boolean cachedUnregistered = null;

    /**
     * 只更新内存缓存
     */
    public static void updateMemory(boolean unregistered) {
        cachedUnregistered = unregistered;
        Logger.debug("PushRegisterStateStore","update in memory, unregistered="+unregistered);
    }

    /**
     * 从 SharedPreferences 读取
     */
    private static boolean readUnregistered(Context context) {
        Context appContext = appContext(context);
        // Without any context the flag reads as false, and isUnregistered() then caches that
        // false.
        if (appContext == null) {
            return false;
        }
        try {
            return prefs(appContext).getBoolean(KEY_PUSH_UNREGISTERED, false);
        } catch (Throwable t) {
            Logger.info("PushRegisterStateStore","read unregistered failed, " + t);
            return false;

        }
    }

    /**
     * 写操作仅允许属主进程
     * Args:
     *     [@Nullable] context:
     * Return:
     *     boolean: 当前进程是否能写
     */
    private static boolean checkOwner(@Nullable Context context, String op) {
        if (context == null) {
            return false;
        }
        if (isOwnerProcess(context)) {
            return true;
        }
        // 非属主进程写入，记录调用栈并上报
        String msg = "push register state write violation, op=" + op + ", cur process is not owner";
        // Created only to capture the caller's stack for the log and the error report; it is never
        // thrown.
        Throwable t = new Throwable();
        msg += "\n" + Log.getStackTraceString(t);
        Logger.error("PushRegisterStateStore",msg);
        ErrorReporter.report(context, "pushregister_" + op, t);
        return false;
    }


    /**
     * 写入 SharedPreferences，同时刷入内存缓存
     * 仅属主进程可写
     */
    public static boolean setUnregistered(Context context, boolean value) {
        Context appContext = appContext(context);
        if (!checkOwner(appContext, "setUnregistered")) {
            return false;
        }
        try {
            SharedPreferences.Editor edit = prefs(appContext).edit();
            edit.putBoolean(KEY_PUSH_UNREGISTERED, value);
            // commit() writes synchronously and reports whether the write succeeded; that result
            // is what the caller receives.
            boolean ok = edit.commit();
            cachedUnregistered = value;
            Logger.debug("PushRegisterStateStore","set unregistered="+value+", commit=" + ok);
            return ok;
        } catch (Throwable t) {
            Logger.info("PushRegisterStateStore","set unregistered failed, " + t);
            return false;
        }
    }

    /**
     * 无实例化
     */
    private PushRegisterStateStore() {
        super();
    }
    /**
     * 是否已注销，优先读内存缓存
     */
    public static boolean isUnregistered(Context context) {
        Boolean current = cachedUnregistered;
        if (current != null) {
            return current;
        }
        synchronized (PushRegisterStateStore.class) {
            // Re-checked under the class lock so concurrent first callers read preferences only
            // once.
            if (cachedUnregistered == null) {
                cachedUnregistered = readUnregistered(context);
            }
            return cachedUnregistered;
        }
    }

    /**
     * 当前进程是否有写权限
     */
    private static boolean isOwnerProcess(Context context) {
        try {
            return ProcessChecker.isOwnerProcess(context);
        } catch (Throwable t) {
            // Any failure in the check counts as not the owner, so the write is refused.
            return false;
        }
    }

    @Nullable
    private static Context appContext(@Nullable Context context) {
        if (context == null) {
            return ContextHolder.getContext();
        }
        Context appContext = context.getApplicationContext();
        // getApplicationContext() can return null, in which case the given context is used as is.
        return appContext != null ? appContext : context;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PUSH_REGISTER_STATE_DATA, Context.MODE_PRIVATE);
    }
}
