/*
 * Appends the exception's message to the given prefix, then logs the result under the tag together
 * with the trace of the separate throwable.
 */
package cn.jiguang.commons.location;

import cn.jiguang.log.Logger;

public final class ErrorLogHelper {
    public static void logError(Throwable exception, StringBuilder prefix, String tag, Throwable throwable) {
        prefix.append(exception.getMessage());
        Logger.errorTrace(tag, prefix.toString(), throwable);
    }
}
