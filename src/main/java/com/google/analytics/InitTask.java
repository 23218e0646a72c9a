/*
 * Runs on a background thread started by each initialize call. It fills ThinkingTracker's shared
 * static fields, persists launch counters, then sends the new_device, user property and
 * new_session reports. The advertising ID lookup blocks, and the whole task runs off the caller's
 * thread. Order matters: language, idfa and versions are set before new_device, so that event
 * carries them, while playDay and retentionDay still hold their earlier values when it is sent.
 */
package com.google.analytics;

import android.app.Activity;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.calbetor.lib.base.SharedPreferencesUtils;
import com.calbetor.lib.base.Tools;

import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * 初始化任务（后台线程执行）。
 * <p>
 * 获取广告 ID、版本信息、开屏日记录，
 * 首次启动发送 {@code new_device} 事件，
 * 每次启动发送 {@code new_session} 事件并更新用户属性。
 */
final class InitTask implements Runnable {

    final Activity activity;

    InitTask(Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // 包名
        ThinkingTracker.packageName = this.activity.getPackageName();

        // 广告 ID（IDFA 等价）
        try {
            // Any failure leaves idfa at its previous value, the empty string by default.
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(this.activity);
            ThinkingTracker.idfa = adInfo == null ? null : adInfo.getId();
        } catch (Exception e) {
            // ignore
        }

        // 版本信息
        ThinkingTracker.pluginVersion = Tools.getPluginVersion(ThinkingTracker.activityRef.get());
        ThinkingTracker.pluginVersionCode = Tools.getPluginVersionCode(ThinkingTracker.activityRef.get());
        ThinkingTracker.gameBuildCode = Tools.getGameBuildCode(ThinkingTracker.activityRef.get());

        // 语言
        String language = Locale.getDefault().getLanguage();
        String country = Locale.getDefault().getCountry();
        // Only Chinese keeps the region: zh with CN gives zh_CN, while en with US gives en.
        ThinkingTracker.language = language.equals("zh")
                ? language + "_" + country
                : language;

        // 首次启动 → 发送 new_device 事件
        SharedPreferencesUtils prefs = new SharedPreferencesUtils(this.activity, SharedPreferencesUtils.SP_ANALYSIS);
        // The flag defaults to true, so new_device fires on the first run and the flag is then
        // stored as false.
        if (prefs.get("new_device", true)) {
            ThinkingTracker.sendEvent("new_device", null);
            prefs.put("new_device", false).apply();
        }

        // 开屏日记录
        SharedPreferencesUtils appPrefs = new SharedPreferencesUtils(ThinkingTracker.activityRef.get(), SharedPreferencesUtils.SP_BASE_DATA);
        long installTime = appPrefs.get("installTime", 0L);
        // installTime is recorded once, on the first launch seen here, and anchors retentionDay.
        if (installTime == 0L) {
            installTime = System.currentTimeMillis();
            appPrefs.put("installTime", installTime);
        }

        // On the first launch lastStartTime is 0, so the day gap is large and playDay goes up from
        // 0 to 1 on that first run.
        long lastStartTime = appPrefs.get("appStartTime", 0L);
        ThinkingTracker.playDay = appPrefs.get("appPlayDay", 0);
        // playDay counts distinct calendar launch days, not elapsed days. For example, launches on
        // days 1, 1 and 3 give playDay 2.
        long dayGap = Tools.getDataGapCount(lastStartTime, System.currentTimeMillis());
        if (dayGap > 0) {
            ThinkingTracker.playDay++;
            appPrefs.put("appPlayDay", ThinkingTracker.playDay);
        }
        // appStartTime is overwritten on every run, so the next run's gap is measured from this
        // launch.
        appPrefs.put("appStartTime", System.currentTimeMillis()).apply();
        ThinkingTracker.retentionDay = Tools.getDataGapCount(installTime, System.currentTimeMillis());

        // 用户属性上报
        JSONObject userProperties = new JSONObject();
        try {
            userProperties.put("sdk_update_version", Tools.getGameVersionCode(this.activity));
            userProperties.put("sdk_update_version_build", Tools.getGameBuildCode(this.activity));
            userProperties.put("sdk_update_date", new Date());
            userProperties.put("sdk_play_day", ThinkingTracker.playDay);
            userProperties.put("sdk_retention_day", ThinkingTracker.retentionDay);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // userSet overwrites on every run, unlike the set-once register fields sent by
        // DeviceInfoReporter.
        ThinkingTracker.userSet(userProperties);
        // new_session goes out after playDay and retentionDay are updated, so it carries this
        // launch's values.
        ThinkingTracker.sendEvent("new_session", null);
    }
}
