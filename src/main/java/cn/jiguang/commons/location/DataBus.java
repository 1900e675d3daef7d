package cn.jiguang.commons.location;

import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import cn.jiguang.log.Logger;

/**
 * Latest value of each data id: a memory entry, and a String copy in CollectTimeStore for String,
 * number, Boolean and JSON values.
 */
public final class DataBus {
    private static final String TAG = "DataBus";
    private static final String KEY_PREFIX = "data_";
    private static final DataBus INSTANCE = new DataBus();

    private final ConcurrentHashMap<Integer, ControlState> entries = new ConcurrentHashMap<>();

    private DataBus() {
    }

    public static DataBus getInstance() {
        return INSTANCE;
    }

    public void post(int id, Object value) {
        ControlState entry = new ControlState();
        entry.value = value;
        entry.time = System.currentTimeMillis();
        entries.put(id, entry);
        if (value instanceof String || value instanceof Number || value instanceof Boolean
                || value instanceof JSONObject || value instanceof JSONArray) {
            CollectTimeStore.getInstance().putString(KEY_PREFIX + id, value.toString());
        }
        Logger.debug(TAG, "post:" + id);
    }

    /**
     * Memory value, or null.
     */
    public Object getStored(int id) {
        ControlState entry = entries.get(id);
        return entry != null ? entry.value : null;
    }

    /**
     * Stored String copy, or null.
     */
    public Object getSnapshot(int id) {
        return CollectTimeStore.getInstance().getString(KEY_PREFIX + id, null);
    }

    /**
     * Stored String copy, or null.
     */
    public Object getBackup(int id) {
        return getSnapshot(id);
    }

    /**
     * Memory entry, or null.
     */
    public ControlState getEntry(int id) {
        return entries.get(id);
    }
}
