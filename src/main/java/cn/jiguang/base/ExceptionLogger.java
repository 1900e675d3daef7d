package cn.jiguang.base;

import cn.jiguang.commons.location.ErrorLogHelper;

public final class ExceptionLogger {

    /**
     * Appends the exception's message to prefix and logs it with the exception's trace.
     */
    public static void log(Throwable e, StringBuilder prefix, String tag) {
        ErrorLogHelper.logError(e, prefix, tag, e);
    }
}
