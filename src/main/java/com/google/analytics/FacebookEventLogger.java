package com.google.analytics;

import android.os.Bundle;

import com.facebook.appevents.AppEventsLogger;

/**
 * Facebook 事件记录。
 */
public final class FacebookEventLogger {

    /**
     * Created by initAnalytics and cleared by onDestroy; while it is null, events are dropped.
     */
    public static AppEventsLogger logger;

    public static void logEvent(String eventName, Bundle params) {
        // Events sent before initAnalytics or after onDestroy are lost, not queued.
        if (logger != null) {
            logger.logEvent(eventName, params);
        }
    }
}
