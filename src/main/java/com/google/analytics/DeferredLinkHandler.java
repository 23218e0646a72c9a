package com.google.analytics;

import com.facebook.applinks.AppLinkData;
import com.calbetor.lib.base.OnCallBackListener;

/**
 * Facebook 延迟深链数据回调。
 * <p>
 * 从 AppLinkData 提取目标 URL，回调 OnCallBackListener。
 */
public final class DeferredLinkHandler implements AppLinkData.CompletionHandler {

    final OnCallBackListener listener;

    public DeferredLinkHandler(OnCallBackListener listener) {
        this.listener = listener;
    }

    @Override
    public final void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {
        // A null result, or one with no target URI, means no deferred link; the listener is then
        // never called at all.
        if (appLinkData != null && appLinkData.getTargetUri() != null) {
            String url = appLinkData.getTargetUri().toString();
            if (listener != null) listener.onCallBack(url);
        }
    }
}
