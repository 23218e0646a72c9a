/*
 * Adds one second to the session time on each TimerTools tick.
 */
package com.google.analytics;

import com.calbetor.lib.base.OnCallBackListener;
import com.plugin.analytics.AnalyticsControl;

/**
 * 会话计时：TimerTools 每秒一次，计入会话时长。
 */
public final class SessionTimerCallback implements OnCallBackListener {

    @Override
    public final void onCallBack(String tick) {
        // The tick text is ignored; each call counts as one unit.
        AnalyticsControl.getAndIncrementSessionTime();
    }
}
