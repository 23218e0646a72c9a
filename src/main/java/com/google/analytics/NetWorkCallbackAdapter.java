/*
 * Adapts network request results to an OnCallBackDelegate. It calls
 * AnalyticsControl.resetTagRequested on both success and failure before handing on the response or
 * the error.
 */
package com.google.analytics;

import com.plugin.analytics.AnalyticsControl;
import com.calbetor.lib.base.NetWorkListener;
import com.calbetor.lib.base.OnCallBackDelegate;

/**
 * 网络请求回调适配器（NetWorkListener → OnCallBackDelegate）。
 */
public final class NetWorkCallbackAdapter implements NetWorkListener {

    final OnCallBackDelegate delegate;

    public NetWorkCallbackAdapter(OnCallBackDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public final void onRequestSuccess(String response) {
        // The reset runs even when delegate is null, and it runs before the delegate, so delegate
        // code sees it already done.
        AnalyticsControl.resetTagRequested();
        if (delegate != null) delegate.onSuccess(response);
    }

    @Override
    public final void onRequestFailed(int errorCode, final String errorMessage) {
        AnalyticsControl.resetTagRequested();
        if (delegate != null) delegate.onFailure(errorCode, errorMessage);
    }
}
