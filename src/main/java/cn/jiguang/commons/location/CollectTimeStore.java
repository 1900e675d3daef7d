package cn.jiguang.commons.location;

import android.content.Context;
import android.content.SharedPreferences;

import cn.jiguang.util.ContextHolder;

/**
 * The module's one SharedPreferences file: collect times, SDK state and cached values.
 */
public final class CollectTimeStore {
    private static final String FILE_NAME = "cn.jiguang.sdk.collect";
    private static final CollectTimeStore INSTANCE = new CollectTimeStore();

    public static CollectTimeStore getInstance() {
        return INSTANCE;
    }

    private SharedPreferences prefs() {
        return ContextHolder.getContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public long getLong(String key, long defValue) {
        return prefs().getLong(key, defValue);
    }

    public void putLong(String key, long value) {
        prefs().edit().putLong(key, value).apply();
    }

    public int getInt(String key, int defValue) {
        return prefs().getInt(key, defValue);
    }

    public void putInt(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    public String getString(String key, String defValue) {
        return prefs().getString(key, defValue);
    }

    public void putString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defValue) {
        return prefs().getBoolean(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    public void remove(String key) {
        prefs().edit().remove(key).apply();
    }
}
