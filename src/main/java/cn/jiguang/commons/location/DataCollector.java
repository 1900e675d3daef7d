package cn.jiguang.commons.location;

import java.util.Map;

import org.json.JSONObject;

import cn.jiguang.log.Logger;
import cn.jiguang.task.TaskExecutor;
import cn.jiguang.task.TaskOption;

/**
 * Collects the periodic topics (CollectTables.topicToConfigIds) on each scheduler heartbeat.
 */
public final class DataCollector extends BaseCollector {
    private static final String TAG = "DataCollector";
    private static final DataCollector INSTANCE = new DataCollector();

    private DataCollector() {
    }

    public static DataCollector getInstance() {
        return INSTANCE;
    }

    /**
     * Posts one task per topic, delayed by the topic's cold delay the first time.
     */
    public void collect() {
        for (Map.Entry<String, Integer> entry : CollectTables.topicToConfigIds.entrySet()) {
            final String topic = entry.getKey();
            final int id = entry.getValue();
            long delay = DataCollectionController.getInstance().calcTaskDelay(topic, id, 0);
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    collectTopic(topic, id);
                }
            };
            TaskExecutor.postDelayed("collect_" + topic, new DispatchTask(this, task, TaskOption.LIGHT_TASK), delay);
        }
    }

    /**
     * Reports the id's value as {topic: value} when the topic is due, and stores the collect time.
     */
    private static void collectTopic(String topic, int id) {
        try {
            long now = System.currentTimeMillis();
            if (!DataCollectionController.getInstance().shouldCollectTopic(topic, now)) return;
            Object value = DataManager.getInstance().getValue(id, false);
            if (value == null) {
                Logger.info(TAG, topic + " no value");
                return;
            }
            JSONObject data = new JSONObject();
            data.put(topic, value);
            SDKStateManager.getInstance().reportState(data, topic);
            setLastCollectTime(topic, now);
        } catch (Throwable e) {
            Logger.errorTrace(TAG, topic + " collect err:" + e.getMessage(), e);
        }
    }
}
