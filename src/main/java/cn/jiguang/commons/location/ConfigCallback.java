package cn.jiguang.commons.location;

/**
 * Receives the loaded collection config from ConfigManager.requestConfig.
 */
public interface ConfigCallback {
    void onConfigReady(Object config);
}
