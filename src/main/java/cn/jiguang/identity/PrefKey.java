package cn.jiguang.identity;

/**
 * One typed SharedPreferences entry: its file, key, default and, for a write, its value.
 */
public final class PrefKey<T> {
    final String file;
    final String key;
    final T defaultValue;
    final T value;

    public PrefKey(String file, String key, T defaultValue) {
        // With no separate value, a write stores the default.
        this(file, key, defaultValue, defaultValue);
    }

    private PrefKey(String file, String key, T defaultValue, T value) {
        this.file = file;
        this.key = key;
        this.defaultValue = defaultValue;
        this.value = value;
    }

    /**
     * Returns a copy and leaves this key unchanged, so one key can serve as a shared constant.
     */
    public PrefKey<T> withValue(T value) {
        return new PrefKey<>(file, key, defaultValue, value);
    }
}
