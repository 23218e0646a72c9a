/*
 * Wraps ThinkingAnalyticsSDK behind static methods. initialize stores the app ID and a weak
 * reference to the activity, then starts InitTask, which fills the shared static fields; sendEvent
 * merges those fields into every event. The user, identity and super property methods look up the
 * SDK instance by the stored app ID, so initialize must be called first. SDK failures are caught
 * and dropped rather than passed to callers.
 */
package com.google.analytics;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import cn.thinkingdata.android.TDConfig;
import cn.thinkingdata.android.ThinkingAnalyticsSDK;

import com.calbetor.lib.base.SharedPreferencesUtils;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * ThinkingData 埋点追踪器。
 * <p>
 * 封装 ThinkingAnalyticsSDK 的初始化和事件发送，
 * 自动注入设备/会话维度属性。
 */
public final class ThinkingTracker {

    /**
     * Held from initialize so that later lookups by context and app ID reach the instance
     * initialize created.
     */
    private static String appId;
    /**
     * InitTask writes these fields on its own thread. Events sent before it reaches them carry
     * these empty and zero defaults.
     */
    static String idfa = "";
    static String packageName = "";
    /**
     * Weak, so the tracker does not keep the activity alive. Once it is cleared, or set to null by
     * onDestroy, sendEvent returns early and the user property methods fail inside their catch.
     */
    static WeakReference<Activity> activityRef;
    static String pluginVersion = "";
    static int pluginVersionCode = 0;
    static int gameBuildCode = 0;
    static String language = "";
    static int playDay = 0;
    static int retentionDay = 0;

    /**
     * 初始化 ThinkingData SDK。
     *
     * @param activity Activity 实例
     * @param appId    ThinkingData App ID
     * @param serverUrl 上报服务器地址
     * @param debug    是否开启调试模式
     */
    public static void initialize(Activity activity, String appId, String serverUrl, boolean debug) {
        ThinkingTracker.appId = appId;
        // Debug mode builds the instance from a TDConfig set to DEBUG and turns on SDK track
        // logging. Otherwise the default configuration is used.
        if (debug) {
            TDConfig config = TDConfig.getInstance(activity, appId, serverUrl);
            config.setMode(TDConfig.ModeEnum.DEBUG);
            ThinkingAnalyticsSDK.sharedInstance(config);
            ThinkingAnalyticsSDK.enableTrackLog(true);
        } else {
            ThinkingAnalyticsSDK.sharedInstance(activity, appId, serverUrl);
        }

        // Set before the thread starts because InitTask reads activityRef.get() for version and
        // preference lookups.
        activityRef = new WeakReference<>(activity);
        new Thread(new InitTask(activity)).start();
    }

    /**
     * 设置用户 ID。
     */
    public static void setUserId(Activity activity, String userId) {
        try {
            // Uses the given activity rather than activityRef, but still needs appId from
            // initialize.
            ThinkingAnalyticsSDK instance = ThinkingAnalyticsSDK.sharedInstance(activity, appId);
            if (instance != null) {
                instance.login(userId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 用户属性 set。
     */
    public static void userSet(JSONObject properties) {
        try {
            // A null activityRef, before initialize or after onDestroy, throws here and the update
            // is silently dropped.
            ThinkingAnalyticsSDK instance = ThinkingAnalyticsSDK.sharedInstance(activityRef.get(), appId);
            if (instance != null) {
                instance.user_set(properties);
            }
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * 用户属性 add（数值类型相加）。
     */
    public static void userAdd(JSONObject properties) {
        try {
            ThinkingAnalyticsSDK instance = ThinkingAnalyticsSDK.sharedInstance(activityRef.get(), appId);
            if (instance != null) {
                instance.user_add(properties);
            }
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * 用户属性 set once（仅首次设置有效）。
     */
    public static void userSetOnce(JSONObject properties) {
        try {
            ThinkingAnalyticsSDK instance = ThinkingAnalyticsSDK.sharedInstance(activityRef.get(), appId);
            if (instance != null) {
                instance.user_setOnce(properties);
            }
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * 事件发送（自动注入设备/会话维度属性）。
     */
    public static void sendEvent(String eventName, String properties) {
        // An empty event name or no live activity drops the event without any signal to the
        // caller.
        if (TextUtils.isEmpty(eventName) || activityRef == null || activityRef.get() == null) {
            return;
        }

        JSONObject jsonObject;
        try {
            // When parsing throws, for example on text that is not a JSON object, an empty object
            // is used instead.
            jsonObject = new JSONObject(properties);
        } catch (Exception e) {
            jsonObject = new JSONObject();
        }

        SharedPreferencesUtils prefs = new SharedPreferencesUtils(activityRef.get(), SharedPreferencesUtils.SP_AD);
        try {
            // These keys overwrite any same-named keys from the caller. For example, a caller's
            // idfa is replaced by the stored one.
            jsonObject.put("lan", language);
            jsonObject.put("pn", packageName);
            jsonObject.put("tf_plugin_version", pluginVersion);
            jsonObject.put("idfa", idfa);
            // Missing group values are sent as the text null, not as JSON null.
            jsonObject.put("groupA", prefs.get("groupA", "null"));
            jsonObject.put("groupC", prefs.get("groupC", "null"));
            jsonObject.put("sdk_play_day", playDay);
            jsonObject.put("sdk_retention_day", retentionDay);
            jsonObject.put("app_code", gameBuildCode);
            jsonObject.put("sdk_code", pluginVersionCode);
        } catch (Exception e) {
            // ignore
        }

        try {
            ThinkingAnalyticsSDK instance = ThinkingAnalyticsSDK.sharedInstance(activityRef.get(), appId);
            if (instance != null) {
                instance.track(eventName, jsonObject);
            }
        } catch (Exception e) {
            // ignore
        }
    }

    public static void onPause() {
        // no-op
    }

    public static void onResume() {
        // no-op
    }

    public static void onDestroy() {
        activityRef = null;
    }

    /**
     * 获取 ThinkingData DistinctId。
     */
    public static String getUserDistinctId(Context context) {
        try {
            ThinkingAnalyticsSDK instance = ThinkingAnalyticsSDK.sharedInstance(context, appId);
            // An exception or a null instance gives an empty string.
            if (instance != null) return instance.getDistinctId();
        } catch (Exception e) {
            return "";
        }
        return "";
    }

    /**
     * 设置 SuperProperties。
     */
    public static void setSuperProperties(Context context, JSONObject properties) {
        try {
            ThinkingAnalyticsSDK instance = ThinkingAnalyticsSDK.sharedInstance(context, appId);
            if (instance != null) instance.setSuperProperties(properties);
        } catch (Exception e) {
            // ignore
        }
    }

    public static void unsetSuperProperty(Context context, String key) {
        try {
            ThinkingAnalyticsSDK instance = ThinkingAnalyticsSDK.sharedInstance(context, appId);
            if (instance != null) instance.unsetSuperProperty(key);
        } catch (Exception e) {
            // ignore
        }
    }

    public static void clearSuperProperties(Context context) {
        try {
            ThinkingAnalyticsSDK instance = ThinkingAnalyticsSDK.sharedInstance(context, appId);
            if (instance != null) instance.clearSuperProperties();
        } catch (Exception e) {
            // ignore
        }
    }
}
