package com.adListener;

/**
 * Stand-in for the ad SDK's rewarded video listener (the ad SDK is not served).
 */
public interface RewardedVideoListener {
    void rewaredVideoReady();

    void rewaredVideoCompleted();

    void rewardVideoFailed();
}
