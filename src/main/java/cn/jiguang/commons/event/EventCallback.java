package cn.jiguang.commons.event;

import android.os.Bundle;

import org.json.JSONObject;

/**
 * Receiver of what the collection module sends out: reports and action bundles.
 */
public interface EventCallback {
    void sendReport(JSONObject report);

    void sendBundle(Bundle bundle);
}
