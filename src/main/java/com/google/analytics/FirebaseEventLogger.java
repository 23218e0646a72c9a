package com.google.analytics;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Firebase 事件记录。
 * <p>
 * 向 Google Analytics for Firebase 发送自定义事件。
 */
public final class FirebaseEventLogger {

    /**
     * This stays null until assigned elsewhere; until then, events are dropped silently.
     */
    public static FirebaseAnalytics analytics;

    /**
     * 记录 Firebase 事件。
     *
     * @param eventName 事件名称
     * @param params    事件参数
     */
    public static void logEvent(String eventName, Bundle params) {
        if (analytics != null) {
            analytics.logEvent(eventName, params);
        }
    }
}
