package com.google.analytics;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.appsflyer.AppsFlyerLib;
import com.plugin.analytics.AnalyticsControl;

/**
 * 前后台会话：started activities are counted in sessionCounter. At 0 the game has gone to the
 * background and the session is closed; rising from 0 again starts a new session. The first start
 * after initAnalytics belongs to the session that initAnalytics logged.
 */
public final class ActivityLifecycleObserver implements Application.ActivityLifecycleCallbacks {

    @Override
    public void onActivityStarted(Activity activity) {
        // Post-increment: only the rise from 0 to 1 opens a session.
        if (AnalyticsControl.sessionCounter++ == 0) {
            // The first start after initAnalytics only clears the flag, since that session was
            // already logged.
            if (AnalyticsControl.isAnalyticsEnabled()) {
                AnalyticsControl.disableAnalytics();
            } else {
                AnalyticsControl.resetSessionTime();
                AppsFlyerLib.getInstance().logEvent(activity.getApplicationContext(), "new_session", null);
                AnalyticsControl.sendFirebaseEvent("new_session", null);
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Pre-decrement: only the drop to 0, when the last started activity stops, closes the
        // session.
        if (--AnalyticsControl.sessionCounter == 0) {
            AnalyticsControl.sendCloseSessionEvent();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
