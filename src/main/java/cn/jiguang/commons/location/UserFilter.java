package cn.jiguang.commons.location;

import android.os.Bundle;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import cn.jiguang.log.Logger;

/**
 * The ids the app switched off through JCommonHelper.syncUserConfig.
 */
public final class UserFilter {
    private static final UserFilter INSTANCE = new UserFilter();

    /**
     * A concurrent set, so update and isAllowed can run on different threads without locking.
     */
    private final Set<Integer> disabled = Collections.newSetFromMap(new ConcurrentHashMap<Integer, Boolean>());

    private UserFilter() {
    }

    public static UserFilter getInstance() {
        return INSTANCE;
    }

    /**
     * Disables the ids of the int array "DISABLE_DATA", then enables those of "ENABLE_DATA"
     * (JCommonHelper.DISABLE_DATA / ENABLE_DATA).
     */
    public void update(Bundle bundle) {
        // A null bundle changes nothing, and each array that is absent is skipped on its own.
        if (bundle == null) return;
        int[] off = bundle.getIntArray("DISABLE_DATA");
        if (off != null) {
            for (int id : off) disabled.add(id);
            Logger.info("UserFilter", "disabled:" + disabled);
        }
        // Enabling runs second, so an id listed in both arrays ends up allowed.
        int[] on = bundle.getIntArray("ENABLE_DATA");
        if (on != null) {
            for (int id : on) disabled.remove(id);
            Logger.info("UserFilter", "disabled:" + disabled);
        }
    }

    /**
     * An id that was never disabled is allowed; while the set is empty, every id is allowed.
     */
    public boolean isAllowed(int id) {
        return !disabled.contains(id);
    }
}
