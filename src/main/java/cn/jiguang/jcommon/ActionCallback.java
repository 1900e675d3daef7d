package cn.jiguang.jcommon;

import android.os.Bundle;

import org.json.JSONObject;

import cn.jiguang.commons.event.EventCallback;
import cn.jiguang.log.Logger;

/**
 * The push side's receiver registered by initServerConfig. The upload beyond it belongs to the
 * host, so what arrives is written to the log.
 */
public class ActionCallback implements EventCallback {

    @Override
    public void sendReport(JSONObject report) {
        // Nothing is forwarded or kept: each report or bundle is logged and then dropped.
        Logger.info("ActionCallback", "report:" + report);
    }

    @Override
    public void sendBundle(Bundle bundle) {
        Logger.info("ActionCallback", "bundle:" + bundle);
    }
}
