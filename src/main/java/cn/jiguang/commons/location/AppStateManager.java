package cn.jiguang.commons.location;

/**
 * Lazy holder of the SDKStateManager singleton: built on the first instance() call.
 */
final class AppStateManager {
    private static final SDKStateManager INSTANCE = new SDKStateManager((byte) 0);

    static SDKStateManager instance() {
        return INSTANCE;
    }
}
