/*
 * Checks that SDKAdmob tells Unity through UnitySendMessage whether a rewarded video was watched,
 * reading the messages back from the "Unity" log tag.
 */
package com.unity3d.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adControler.AdControler;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SDKAdmobTest {

    private static List<String> unityMessages() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) messages.add(item.msg);
        return messages;
    }

    @Test
    public void rewardedShowTellsUnityWhetherTheVideoWasWatched() throws Exception {
        // The ad SDK keeps its state for the process: begin as a fresh start would.
        Field started = AdControler.class.getDeclaredField("started");
        // AdControler keeps started for the whole process, so it is reset here to let the first
        // show happen before init.
        started.setAccessible(true);
        started.set(null, false);

        SDKAdmob.setRewardedAdListener("RewardHandler");
        assertFalse(SDKAdmob.isRewardVideoReady());
        // Before init the show fails, so Unity gets OnRewardedClick false on RewardHandler.
        SDKAdmob.showRewardVideoWithAdScene("double_coins");

        // After init the ads report ready and the next show completes, which sends OnRewardedClick
        // true.
        SDKAdmob.init();
        assertTrue(SDKAdmob.isBannerReady());
        assertTrue(SDKAdmob.isInterstitialReady());
        SDKAdmob.showRewardVideoWithAdScene("double_coins");
        assertEquals("[UnitySendMessage(RewardHandler, OnRewardedClick, false), UnitySendMessage(RewardHandler, OnRewardedClick, true)]",
                unityMessages().toString());
    }
}
