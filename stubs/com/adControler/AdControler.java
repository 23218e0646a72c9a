package com.adControler;

import android.util.Log;

import com.adListener.RewardedVideoListener;

/**
 * Stand-in for the ad SDK's controller (the ad SDK is not served): ads are ready once started,
 * shows are logged, and a rewarded show calls the listener, completed when ready and failed when
 * not.
 */
public class AdControler {
    private static final String TAG = "AdControler";
    private static boolean started;
    private static boolean adaptiveBanner;
    private static RewardedVideoListener rewardedListener;

    public static void useAdaptiveBanner() {
        adaptiveBanner = true;
    }

    public static void start() {
        started = true;
        Log.i(TAG, "start, adaptive banner: " + adaptiveBanner);
    }

    public static boolean isBannerReady() {
        return started;
    }

    public static void showBottomADBannar(String position) {
        Log.i(TAG, "show banner at " + position + ", ready: " + started);
    }

    public static void hiddenBottomADBannar() {
        Log.i(TAG, "hide banner");
    }

    public static boolean isInterstitialReady() {
        return started;
    }

    public static void showInterstitialADWithAdScene(String adScene) {
        Log.i(TAG, "show interstitial in " + adScene + ", ready: " + started);
    }

    public static void setRewardedAdListener(RewardedVideoListener listener) {
        rewardedListener = listener;
    }

    public static boolean isRewardVideoReady() {
        return started;
    }

    public static void showRewardVideoWithAdScene(String adScene) {
        Log.i(TAG, "show rewarded video in " + adScene + ", ready: " + started);
        if (rewardedListener == null) return;
        if (started) {
            rewardedListener.rewaredVideoCompleted();
        } else {
            rewardedListener.rewardVideoFailed();
        }
    }
}
