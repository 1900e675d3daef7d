package cn.jiguang.log;

import android.util.Log;

/**
 * The SDK's log facade over android.util.Log.
 */
public final class Logger {

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    /**
     * A short alias of info, with the same tag and level.
     */
    public static void i(String tag, String msg) {
        info(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    /**
     * android.util.Log prints the throwable's stack trace after the message.
     */
    public static void errorTrace(String tag, String msg, Throwable throwable) {
        Log.e(tag, msg, throwable);
    }

    /**
     * Every line goes straight to android.util.Log, so nothing is buffered here.
     */
    public static void flush() {
    }
}
