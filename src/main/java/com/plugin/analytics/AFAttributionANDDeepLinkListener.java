package com.plugin.analytics;

import java.util.Map;

/**
 * What the game hears of AppsFlyer's attribution, through AppsFlyerConversionAdapter.
 */
public interface AFAttributionANDDeepLinkListener {
    /**
     * data is a raw Map, so its values reach the game untyped.
     */
    void onConversionDataSuccess(String afCid, String campaign, Map data);

    void onConversionDataFail(String errorMessage);

    void onAppOpenAttribution(Map data);

    void onAttributionFailure(String errorMessage);
}
