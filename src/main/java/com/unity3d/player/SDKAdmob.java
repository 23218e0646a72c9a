/*
 * Static entry points, called from the Unity side, that forward banner, interstitial and
 * rewarded-video requests to AdControler. init selects the adaptive banner and then starts the
 * controller. Readiness checks and show calls pass straight through. Rewarded results return to
 * Unity through UnitySendMessage.
 */
package com.unity3d.player;

import android.util.Log;

import com.adControler.AdControler;
import com.adListener.RewardedVideoListener;

/**
 * 谷歌点金广告
 */
public class SDKAdmob {
    public static void init() {
        Log.i("广告初始化","MainActivity>>>onCreate: =广告初始化=");
        AdControler.useAdaptiveBanner();
        AdControler.start();
    }

    public static boolean isBannerReady() {
        // Readiness is queried once for the log and again for the return value, so the two can
        // differ if the state changes in between.
        Log.i("Banner广告填充状态","MainActivity>>>onCreate: =Banner广告填充状态="+ AdControler.isBannerReady());
        return  AdControler.isBannerReady();
    }

    /**
     * The scene argument is not forwarded; the banner is always requested at the fixed "bottom"
     * position.
     */
    public static void showBottomADBannar(String scene){
        AdControler.showBottomADBannar("bottom");
    }

    public static void hiddenADBannar(){
        // Banner readiness is logged both before and after the hide call.
        Log.i("[Sampleco] 隐藏Banner广告","MainActivity>>>onCreate: =Banner广告填充状态="+ AdControler.isBannerReady());
        AdControler.hiddenBottomADBannar();
        Log.i("[Sampleco] 隐藏Banner广告完成","MainActivity>>>onCreate: =Banner广告填充状态="+ AdControler.isBannerReady());
    }

    public static boolean isInterstitialReady() {
        return  AdControler.isInterstitialReady();
    }

    public static void showInterstitialADWithAdScene(String adScene) {
        AdControler.showInterstitialADWithAdScene(adScene);
    }
    
    /**
     * Registers one listener whose callbacks message the Unity GameObject named by GameObjectName.
     * Its OnRewardedClick method gets the string "true" when a video finishes and "false" when it
     * fails. The ready callback sends nothing.
     */
    public static void setRewardedAdListener(final String GameObjectName) {
        // 激励视频回调
        /**
         * rewaredVideoReady: RewardedVideo 缓存成功
         * rewaredVideoCompleted: RewardedVideo 播放完毕
         * rewardVideoFailed: RewardedVideo 播放失败
         */
        AdControler.setRewardedAdListener(new RewardedVideoListener() {
            @Override
            public void rewaredVideoReady() {
            }

            @Override
            public void rewaredVideoCompleted() {
                UnityPlayer.UnitySendMessage(GameObjectName,"OnRewardedClick","true");
                Log.i("激励视频播放完毕","MainActivity>>>onCreate: =激励视频播放完毕=");
            }

            @Override
            public void rewardVideoFailed() {
                // 提示未看完，不能领取奖励。
                UnityPlayer.UnitySendMessage(GameObjectName,"OnRewardedClick","false");
                Log.i("激励视频播放失败","MainActivity>>>onCreate: =激励视频播放完毕=");
            }
        });
    }

    public static boolean isRewardVideoReady() {
        return  AdControler.isRewardVideoReady();
    }

    public static void showRewardVideoWithAdScene(String adScene) {
        AdControler.showRewardVideoWithAdScene(adScene); // 播放激励视频
    }

}
