package cn.jiguang.commons.location;

/**
 * Receives the loaded collection config from ConfigManager2.requestConfig.
 */
public interface ConfigCallback {
    void onConfigReady(Object config);
}
