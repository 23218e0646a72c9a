package com.facebook.internal;

import net.pubnative.lite.sdk.models.NativeAd;

/**
 * Stand-in for the ad SDK's callback type (the ad SDK is not served): the ad SDK hands one to
 * FullPubNativeActivity.setAdCallback. a() gives the ad, aD() reports the close, onAdClick() a
 * click.
 */
public interface dn {
    NativeAd a();

    void aD();

    void onAdClick();
}
