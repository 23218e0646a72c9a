/*
 * Reads the Play install referrer once the client connection is ready and saves the raw string
 * under install_reference. It then turns each key=value pair into a user property through
 * AnalyticsControl. The client passed in is the one queried and then ended here, so it must be the
 * client this listener was registered with.
 */
package com.google.analytics;

import android.content.Context;
import android.os.RemoteException;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.plugin.analytics.AnalyticsControl;
import com.calbetor.lib.base.SharedPreferencesUtils;

/**
 * Google Install Referrer API 响应处理。
 * <p>
 * 解析安装来源（UTM 参数），通过 {@link AnalyticsControl#setUserProperty} 设置为用户属性。
 */
public final class InstallReferrerHandler implements InstallReferrerStateListener {

    final Context context;
    final InstallReferrerClient referrerClient;
    final SharedPreferencesUtils prefs;

    public InstallReferrerHandler(InstallReferrerClient client, SharedPreferencesUtils prefs, Context context) {
        this.referrerClient = client;
        this.prefs = prefs;
        this.context = context;
    }

    @Override
    public final void onInstallReferrerSetupFinished(int response) {
        // Any response other than OK is ignored. The connection is ended on every path.
        if (response == InstallReferrerClient.InstallReferrerResponse.OK) {
            try {
                String referrer = referrerClient.getInstallReferrer().getInstallReferrer();
                prefs.put("install_reference", referrer).apply();

                // 解析 UTM 参数并设置为用户属性
                if (context != null) {
                    // For utm_source=google-play&utm_medium=organic, this sets utm_source to
                    // google-play and utm_medium to organic, then sets utm to the whole string.
                    String[] pairs = referrer.split("&");
                    // An exception here stops the remaining pairs and the utm property, but the
                    // referrer has already been saved.
                    try {
                        for (String pair : pairs) {
                            String[] kv = pair.split("=");
                            // A pair with no equals sign is skipped. For a=b=c, only b is used as
                            // the value.
                            if (kv.length >= 2) {
                                AnalyticsControl.setUserProperty(context, kv[0], kv[1]);
                            }
                        }
                        AnalyticsControl.setUserProperty(context, "utm", referrer);
                    } catch (Exception e) {
                        // ignore
                    }
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        referrerClient.endConnection();
    }

    @Override
    public final void onInstallReferrerServiceDisconnected() {
    }
}
