/*
 * Once an advertising ID arrives, sends device and version properties to ThinkingData as set-once
 * user properties. It also tags Sentry with the advertising ID, the AppsFlyer UID and the
 * ThinkingData distinct ID. userSetOnce only reaches ThinkingData after ThinkingTracker.initialize
 * has stored its activity and app ID.
 */
package com.google.analytics;

import android.app.Activity;

import com.appsflyer.AppsFlyerLib;
import com.plugin.analytics.AnalyticsControl;
import com.calbetor.lib.base.OnCallBackListener;
import com.calbetor.lib.base.Tools;

import io.sentry.Sentry;

import java.util.Date;

import org.json.JSONObject;

/**
 * 设备信息上报（广告 ID 可用后触发）。
 * <p>
 * 上报 AppsFlyer UID、设备 ID、广告 ID、版本信息等到 ThinkingData + Sentry。
 */
public final class DeviceInfoReporter implements OnCallBackListener {

    final Activity activity;

    public DeviceInfoReporter(Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCallBack(String advertisingId) {
        // Any exception while building the object skips the ThinkingData call and all the Sentry
        // tags.
        try {
            JSONObject properties = new JSONObject();
            properties.put("af_u_id", AppsFlyerLib.getInstance().getAppsFlyerUID(activity));
            properties.put("af_d_id", Tools.getDeviceId(activity));
            // With org.json, a null advertisingId removes the idfa key rather than storing null.
            properties.put("idfa", advertisingId);
            properties.put("tf_uid", Tools.getUserId(activity));
            properties.put("sdk_register_version", Tools.getGameVersionCode(activity));
            properties.put("sdk_register_version_build", Tools.getGameBuildCode(activity));
            properties.put("sdk_register_date", new Date());
            properties.put("sdk_country_code", Tools.getSysCountry());

            // Set-once keeps the values from the first report, so the sdk_register fields hold the
            // first registration version and date.
            ThinkingTracker.userSetOnce(properties);

            Sentry.setTag("sdk_idfa", advertisingId);
            Sentry.setTag("sdk_af_u_id", AppsFlyerLib.getInstance().getAppsFlyerUID(activity));
            Sentry.setTag("sdk_TD", AnalyticsControl.getUserDistinctId(activity));
        } catch (Exception e) {
            // ignore
        }
    }
}
