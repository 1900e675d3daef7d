package cn.jiguang.report;

import android.content.Context;

import cn.jiguang.log.Logger;

/**
 * Error events. Uploading them is the server's part; here each is one log line with its trace.
 */
public final class ErrorReporter {

    public static void report(Context ctx, String op, Throwable throwable) {
        // A null context logs pkg:null, and the throwable's trace follows the message.
        Logger.errorTrace("ErrorReporter", "op:" + op + ",pkg:" + (ctx == null ? null : ctx.getPackageName()), throwable);
    }
}
