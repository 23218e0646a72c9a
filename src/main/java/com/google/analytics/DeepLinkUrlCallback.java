/*
 * Handles a finished deep link. It stores the URL in AnalyticsControl, saves it under DeepLinkUrl
 * in the user preferences, then passes it on to an optional listener.
 */
package com.google.analytics;

import android.content.Context;

import com.plugin.analytics.AnalyticsControl;
import com.calbetor.lib.base.OnCallBackListener;
import com.calbetor.lib.base.SharedPreferencesUtils;

/**
 * 深链处理完成回调。
 * <p>
 * 设置 DeepLinkUrl → 持久化 → 通知上层。
 */
public final class DeepLinkUrlCallback implements OnCallBackListener {

    final Context context;
    final OnCallBackListener listener;

    public DeepLinkUrlCallback(Context context, OnCallBackListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    public final void onCallBack(String url) {
        AnalyticsControl.setDeepLinkUrl(url);
        // Both the saved value and the forwarded value are read back from AnalyticsControl rather
        // than taken from the argument.
        new SharedPreferencesUtils(context, SharedPreferencesUtils.SP_USER).put("DeepLinkUrl", AnalyticsControl.getDeepLinkUrl()).apply();
        if (listener != null) {
            listener.onCallBack(AnalyticsControl.getDeepLinkUrl());
        }
    }
}
