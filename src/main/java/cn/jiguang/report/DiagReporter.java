package cn.jiguang.report;

import android.content.Context;

import org.json.JSONObject;

import cn.jiguang.log.Logger;

/**
 * Diagnostics events of the identity store and file. Uploading them is the server's part; here
 * each is one log line.
 */
public final class DiagReporter {

    public static void report(Context ctx, String module, String node, String stage, long size,
                              String detail, String action, JSONObject ext) {
        // This form logs the extra field as null.
        report(ctx, module, node, stage, size, detail, action, ext, null);
    }

    public static void report(Context ctx, String module, String node, String kind, long size,
                              String detail, String tag, JSONObject ext, String extra) {
        // Null arguments print as "null", and a null context gives pkg:null instead of throwing.
        Logger.info("DiagReporter", "module:" + module + ",node:" + node + ",kind:" + kind
                + ",size:" + size + ",detail:" + detail + ",tag:" + tag + ",ext:" + ext
                + ",extra:" + extra + ",pkg:" + (ctx == null ? null : ctx.getPackageName()));
    }
}
