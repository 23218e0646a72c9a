/*
 * Forwards AppsFlyer attribution callbacks to an AFAttributionANDDeepLinkListener and does nothing
 * when that listener is null. Conversion success is the only callback that reshapes data: it pulls
 * two string fields out of the map and passes them ahead of the unchanged map.
 */
package com.google.analytics;

import com.appsflyer.AppsFlyerConversionListener;
import com.plugin.analytics.AFAttributionANDDeepLinkListener;

import java.util.Map;

/**
 * AppsFlyer 归因监听适配器（AppsFlyerConversionListener → AFAttributionANDDeepLinkListener）。
 */
public final class AppsFlyerConversionAdapter implements AppsFlyerConversionListener {

    final AFAttributionANDDeepLinkListener listener;

    public AppsFlyerConversionAdapter(AFAttributionANDDeepLinkListener listener) {
        this.listener = listener;
    }

    @Override
    public final void onConversionDataSuccess(Map conversionData) {
        if (listener != null) {
            String afCid = "";
            String campaign = "";
            try {
                // A missing key gives null, not the empty default. A null map or a non-String
                // value throws, is caught and leaves the defaults, though a value read before the
                // failure is kept.
                afCid = (String) conversionData.get("af_c_id");
                campaign = (String) conversionData.get("campaign");
            } catch (Exception e) {
                e.printStackTrace();
            }
            listener.onConversionDataSuccess(afCid, campaign, conversionData);
        }
    }

    @Override
    public final void onConversionDataFail(String errorMessage) {
        if (listener != null) listener.onConversionDataFail(errorMessage);
    }

    @Override
    public final void onAppOpenAttribution(Map conversionData) {
        if (listener != null) listener.onAppOpenAttribution(conversionData);
    }

    @Override
    public final void onAttributionFailure(String errorMessage) {
        if (listener != null) listener.onAttributionFailure(errorMessage);
    }
}
