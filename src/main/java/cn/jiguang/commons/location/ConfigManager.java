package cn.jiguang.commons.location;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.json.JSONObject;

import cn.jiguang.log.Logger;
import cn.jiguang.util.IoUtils;

/**
 * The collect config shipped with the code (collect_config.json beside this class): one entry
 * per config id, keyed by the id. An id without an entry is disabled.
 */
public final class ConfigManager {
    private static final String TAG = "ConfigManager";
    private static final String CONFIG_FILE = "collect_config.json";
    private static final ConfigManager INSTANCE = new ConfigManager();

    private volatile JSONObject configs;

    private ConfigManager() {
    }

    public static ConfigManager getInstance() {
        return INSTANCE;
    }

    /**
     * @return the config of the id, or null when the id is disabled
     */
    public CollectConfig getConfig(int id) {
        JSONObject json = getConfigJson(id);
        return json != null ? new CollectConfig(id, json) : null;
    }

    /**
     * @return the JSON entry of the id, or null when absent
     */
    public JSONObject getConfigJson(int id) {
        return load().optJSONObject(String.valueOf(id));
    }

    /**
     * Calls back with the loaded config (all entries, keyed by id).
     */
    public void requestConfig(ConfigCallback callback) {
        callback.onConfigReady(load());
    }

    /**
     * @return true when the push SDK's constants class can be loaded
     */
    public boolean isPushSdkAvailable() {
        try {
            Class.forName("cn.jpush.android.local.JPushConstants");
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    private JSONObject load() {
        JSONObject loaded = configs;
        if (loaded != null) return loaded;
        synchronized (this) {
            if (configs == null) {
                configs = read();
            }
            return configs;
        }
    }

    /**
     * Reads the shipped file; an unreadable file gives an empty config, so every id is disabled.
     */
    private static JSONObject read() {
        InputStream in = null;
        try {
            in = ConfigManager.class.getResourceAsStream(CONFIG_FILE);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            JSONObject json = new JSONObject(out.toString("UTF-8"));
            Logger.debug(TAG, "config loaded, ids:" + json.length());
            return json;
        } catch (Throwable e) {
            Logger.errorTrace(TAG, "load config failed:" + e.getMessage(), e);
            return new JSONObject();
        } finally {
            IoUtils.closeQuietly(in);
        }
    }
}
