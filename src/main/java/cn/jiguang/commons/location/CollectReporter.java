package cn.jiguang.commons.location;

import cn.jiguang.log.Logger;

/**
 * Collection diagnostics codes (3xxx). Uploading them is the server's part; here each is logged.
 */
public final class CollectReporter {
    private static final CollectReporter INSTANCE = new CollectReporter();

    public static CollectReporter getInstance() {
        return INSTANCE;
    }

    public void report(int code) {
        Logger.debug("CollectReporter", "code:" + code);
    }

    public void report(int scd, int code) {
        Logger.debug("CollectReporter", "scd:" + scd + ",code:" + code);
    }
}
