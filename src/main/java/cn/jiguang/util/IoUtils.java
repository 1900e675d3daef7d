package cn.jiguang.util;

import java.io.Closeable;

public final class IoUtils {

    /**
     * Closes the stream and swallows any Throwable. A null argument does nothing.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Throwable ignored) {
        }
    }
}
