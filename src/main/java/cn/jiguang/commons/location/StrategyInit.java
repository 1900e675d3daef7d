package cn.jiguang.commons.location;

import java.util.concurrent.atomic.AtomicBoolean;

import cn.jiguang.log.Logger;

/**
 * One-time setup of the fetch path: creates the data bus and the data source.
 */
public final class StrategyInit {
    private static final String TAG = "StrategyInit";
    private static final AtomicBoolean done = new AtomicBoolean();

    private StrategyInit() {
    }

    /**
     * Safe to call on every fetch; only the first call does the setup.
     */
    public static void init() {
        // The flag is set before the setup runs, so a concurrent second caller returns before the
        // singletons exist.
        if (!done.compareAndSet(false, true)) return;
        // Called only to create the singleton; the result is not used.
        DataBus.getInstance();
        DataSource.getInstance();
        Logger.debug(TAG, "init");
    }
}
