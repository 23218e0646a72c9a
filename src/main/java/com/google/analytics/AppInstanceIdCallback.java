/*
 * Copies the Firebase app instance id into a ThinkingData user property once ThinkingData has
 * started.
 */
package com.google.analytics;

import com.calbetor.lib.base.OnCallBackListener;
import com.plugin.analytics.AnalyticsControl;

import org.json.JSONObject;

/**
 * Firebase app instance id → ThinkingData 用户属性 firebase_app_instance_id。
 */
public final class AppInstanceIdCallback implements OnCallBackListener {

    @Override
    public final void onCallBack(String appInstanceId) {
        // Ids that arrive before ThinkingData starts are dropped, not queued.
        if (!AnalyticsControl.isThinkingDataStarted()) {
            return;
        }
        try {
            JSONObject properties = new JSONObject();
            properties.put("firebase_app_instance_id", appInstanceId);
            // A failure while building or sending is printed and swallowed.
            ThinkingTracker.userSet(properties);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
