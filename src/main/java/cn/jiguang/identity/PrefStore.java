package cn.jiguang.identity;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and writes PrefKey entries; the default's type picks the SharedPreferences type.
 */
public final class PrefStore {

    @SuppressWarnings("unchecked")
    public static <T> T get(Context ctx, PrefKey<T> pref) {
        SharedPreferences sp = ctx.getSharedPreferences(pref.file, Context.MODE_PRIVATE);
        // The default's type picks the getter; an entry stored as another type makes
        // SharedPreferences throw ClassCastException.
        Object def = pref.defaultValue;
        if (def instanceof Boolean) {
            return (T) Boolean.valueOf(sp.getBoolean(pref.key, (Boolean) def));
        } else if (def instanceof Integer) {
            return (T) Integer.valueOf(sp.getInt(pref.key, (Integer) def));
        } else if (def instanceof Long) {
            return (T) Long.valueOf(sp.getLong(pref.key, (Long) def));
        }
        // Any other default, null included, is read as a String.
        return (T) sp.getString(pref.key, (String) def);
    }

    public static void set(Context ctx, PrefKey<?>... prefs) {
        for (PrefKey<?> pref : prefs) {
            // Each entry is committed on its own: one synchronous disk write per key, and the
            // batch is not atomic.
            SharedPreferences.Editor editor = ctx.getSharedPreferences(pref.file, Context.MODE_PRIVATE).edit();
            Object value = pref.value;
            // The value's type, not the default's, picks the put; a null value goes to putString.
            if (value instanceof Boolean) {
                editor.putBoolean(pref.key, (Boolean) value);
            } else if (value instanceof Integer) {
                editor.putInt(pref.key, (Integer) value);
            } else if (value instanceof Long) {
                editor.putLong(pref.key, (Long) value);
            } else {
                editor.putString(pref.key, (String) value);
            }
            editor.commit();
        }
    }
}
