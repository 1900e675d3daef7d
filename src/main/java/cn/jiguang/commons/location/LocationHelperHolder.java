package cn.jiguang.commons.location;

/**
 * Lazy holder of the LocationHelper singleton: built on the first get() call.
 */
final class LocationHelperHolder {
    /**
     * Volatile so that the double-checked lock in get never hands out a half-built instance.
     */
    private static volatile LocationHelper instance;

    public static LocationHelper get() {
        if (instance == null) {
            synchronized (LocationHelperHolder.class) {
                if (instance == null) {
                    instance = new LocationHelper((byte) 0);
                }
            }
        }
        return instance;
    }
}
