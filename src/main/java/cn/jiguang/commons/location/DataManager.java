package cn.jiguang.commons.location;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import cn.jiguang.log.Logger;
import cn.jiguang.base.ExceptionLogger;

/**
 * 检索
 */
public final class DataManager {
    private static final String TAG = "DataManager";

    private final DataCollectionStrategy strategy = new DataCollectionStrategy();

    private DataManager() {
    }

    public static DataManager getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Null or unknown ids are rejected, as is any lookup that throws.
     */
    private static boolean isConfigValid(Integer configId) {
        try {
            if (configId == null) {
                Logger.debug(TAG, "gd:null configId");
                return false;
            }

            if (CollectTables.hasConfig(configId)) {
                return true;
            }

            Logger.debug(TAG, "gd:" + configId + " not found");
            return false;
        } catch (Throwable e) {
            return false;
        }
    }

    public final Object get(int scd) {
        return getValue(scd, false);
    }

    /**
     * 根据 配置ID 获取值，返回 Object，适用于未知 Object 类型下
     *
     * @param scd 采集配置 ID
     * @param cmd 是否指令
     * @return Object
     */
    public final Object getValue(int scd, boolean cmd) {
        // Unknown ids return null before logging or fetching.
        if (!isConfigValid(scd)) return null;
        Logger.info(TAG, "gd:" + scd + ",cmd=" + cmd);
        return strategy.fetch(scd, cmd);
    }

    /**
     * 一次性 获取 Map<scd, Object 类型下
     */
    public final Map<Integer, Object> getDataMap(Map<Integer, Boolean> configMap) {
        if (null == configMap || configMap.isEmpty()) {
            return Collections.emptyMap();
        }

        Map<Integer, Object> dataMap = new HashMap<>(configMap.size());
        for (Map.Entry<Integer, Boolean> entry : configMap.entrySet()) {
            Integer configId = entry.getKey();
            Boolean withCache = entry.getValue();

            try {
                if (isConfigValid(configId)) {
                    try {
                        // The map value is used as the cmd flag, with null meaning false.
                        boolean cmd = withCache != null ? withCache : false;
                        Object value = getValue(configId, cmd);
                        // A null fetch result is still stored, so containsKey does not mean there
                        // is data.
                        dataMap.put(configId, value);
                    } catch (Throwable e) {
                        Logger.error(TAG, "gd:" + configId + ",err=" + e.getMessage());
                    }
                }
            } catch (Throwable e) {
                ExceptionLogger.log(e, new StringBuilder("gd:").append(configId).append(",validate err="), TAG);
            }
        }
        return dataMap;
    }

    /**
     * 根据配置ID集合一次性获取数据
     * 不限定返回值类型，由调用方自行转型
     */
    public final Map<Integer, Object> getDataMapByIds(Set<Integer> configIds) {
        if (null == configIds || configIds.isEmpty()) {
            return Collections.emptyMap();
        }

        Map<Integer, Object> dataMap = new HashMap<>(configIds.size());
        for (Integer configId : configIds) {
            try {
                if (isConfigValid(configId)) {
                    try {
                        Object value = getValue(configId, false);
                        dataMap.put(configId, value);
                    } catch (Throwable e) {
                        Logger.error(TAG, "gd:" + configId + ",err=" + e.getMessage());
                    }
                }
            } catch (Throwable e) {
                ExceptionLogger.log(e, new StringBuilder("gd:").append(configId).append(",validate err="), TAG);
            }
        }
        return dataMap;
    }

    /**
     * 根据配置ID获取数据
     */
    public final int getInt(int configId, boolean cmd, int defValue) {
        try {
            Object value = getValue(configId, cmd);
            if (value instanceof Integer) {
                return (Integer) value;
            }
            if (value instanceof Number) {
                return ((Number) value).intValue();
            }
            if (value instanceof String) {
                // Non-numeric strings throw, are logged, and return defValue.
                return Integer.parseInt((String) value);
            }
        } catch (Throwable e) {
            ExceptionLogger.log(e, MessageBuilder.build("cast int err:", configId, ":"), TAG);
        }
        return defValue;
    }

    public final String getString(int configId, boolean cmd) {
        try {
            Object value = getValue(configId, cmd);
            if (null == value) return null;
            if (value instanceof String) return (String) value;
            return value.toString();
        } catch (Throwable e) {
            ExceptionLogger.log(e, MessageBuilder.build("cast str err:", configId, ":"), TAG);
        }
        return null;
    }

    public final <T> List<T> getList(int configId, boolean cmd) {
        try {
            Object value = getValue(configId, cmd);
            if (value instanceof List) {
                // Unchecked cast. Element types are not verified.
                return (List<T>) value;
            }
        } catch (Throwable e) {
            ExceptionLogger.log(e, MessageBuilder.build("cast list err:", configId, ":"), TAG);
        }
        return null;
    }

    public final <T> T getObject(Class<T> type, int configId, boolean cmd) {
        try {
            Object value = getValue(configId, cmd);
            if (null == value) return null;
            if (type.isInstance(value)) {
                return (T) value;
            }
        } catch (Throwable e) {
            ExceptionLogger.log(e, new StringBuilder("cast ").append(type.getSimpleName()).append(" err:")
                    .append(configId).append(":"), TAG);
        }
        return null;
    }

    private static final class Holder {
        private static final DataManager INSTANCE = new DataManager();
    }
}
