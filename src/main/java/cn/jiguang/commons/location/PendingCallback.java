package cn.jiguang.commons.location;

final class PendingCallback {
    /**
     * Called once the run ends; it can receive null when allowLastKnown is false.
     */
    public final LocationResultListener callback;
    // When the run yields nothing, the caller gets the cached or stored fix instead of null.
    public final boolean allowLastKnown;

    public PendingCallback(LocationResultListener callback, boolean allowLastKnown) {
        this.callback = callback;
        this.allowLastKnown = allowLastKnown;
    }
}
