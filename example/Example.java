/*
 * Plays the host of the plug-in in one Robolectric test and prints what happens at each step. The
 * steps run in order: the game's meta-data and Application setup, Unity's activity and analytics
 * start, calls from C#, a trip to the background, deep-link and tag requests against a local
 * TagServer, SDKAdmob calls, and finally the full-screen native ad activity. Between steps, print
 * and step call flush, which echoes new ShadowLog lines, so SDK logs appear before the line that
 * follows them. The field shown is shared by these helpers and marks how far the log has been
 * read.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import com.appsflyer.AppsFlyerLib;
import com.calbetor.lib.base.NetWorkHelper;
import com.calbetor.lib.base.OnCallBackDelegate;
import com.calbetor.lib.base.OnCallBackListener;
import com.calbetor.lib.base.SentryManger;
import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.facebook.internal.dn;
import com.facebook.internal.plugin.R;
import com.pl.ads.view.FullPubNativeActivity;
import com.plugin.analytics.AFAttributionANDDeepLinkListener;
import com.plugin.analytics.AnalyticsControl;
import com.squareup.picasso.PicassoProvider;
import com.unity3d.player.SDKAdmob;
import com.unity3d.player.SDKBridge;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.pubnative.lite.sdk.models.NativeAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import tagserver.TagServer;

/**
 * The host's part, under Robolectric: what the game's Application, Unity's C# and the ad SDK do
 * with the plug-in. It prints what the stand-ins log and what comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * Log tags whose lines flush echoes; other lines pass only when their message matches one of
     * the two text tests in flush.
     */
    private static final List<String> TAGS = Arrays.asList("ThinkingAnalyticsSDK", "Unity", "AdControler");
    /**
     * Index of the first ShadowLog entry flush has not yet looked at, so each entry is considered
     * once.
     */
    private int shown = 0;

    @Test
    public void run() throws Exception {
        // Local server for the /tag and /debug requests; it is stopped at the end of run.
        TagServer tagServer = new TagServer();
        Application app = RuntimeEnvironment.getApplication();
        // What Android sets for an installed app and Robolectric leaves empty.
        app.getApplicationInfo().nativeLibraryDir = app.getApplicationInfo().dataDir + "/lib";
        // The game's manifest: its settings as meta-data, pointing at this machine.
        Bundle meta = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
        // These keys are read back through Tools.getMetaData and Tools.getConfigUrl, so they must
        // be in place before any init call.
        meta.putString("AppsFlyerLib_key", "example-key");
        meta.putString("flurry_key", "example-key");
        meta.putString("com.facebook.sdk.ApplicationId", "1234567890");
        meta.putString("com.facebook.sdk.ClientToken", "example-token");
        meta.putString("url_td", "http://127.0.0.1:9/td");
        // The tag URLs are stored encoded with NetWorkHelper.log, because getConfigUrl returns the
        // stored text and its callers decode it.
        meta.putString("url_tag", NetWorkHelper.log(tagServer.url("/tag")));
        meta.putString("url_tag_debug", NetWorkHelper.log(tagServer.url("/debug")));

        step("The game's Application: Sentry settings, initAnalyticsWithAFCallback");
        SentryManger.setSentryDsn("", "1.0");
        // Each of the four AppsFlyer outcomes is printed, so whichever one the SDK reports appears
        // in the output.
        AnalyticsControl.initAnalyticsWithAFCallback(app, new AFAttributionANDDeepLinkListener() {
            public void onConversionDataSuccess(String afCid, String campaign, Map data) { print("AppsFlyer conversion: " + data); }
            public void onConversionDataFail(String errorMessage) { print("AppsFlyer conversion failed: " + errorMessage); }
            public void onAppOpenAttribution(Map data) { print("AppsFlyer app open: " + data); }
            public void onAttributionFailure(String errorMessage) { print("AppsFlyer attribution failed: " + errorMessage); }
        });

        // The SDKs' own logs of what they were handed.
        FacebookSdk.setIsDebugEnabled(true);
        // Turns on the SDKs' debug logging so flush can pick out their event lines by message
        // text.
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
        AppsFlyerLib.getInstance().setDebugLog(true);

        step("Unity's player activity: SDKBridge.init, activeThinkingData");
        // setup() drives the activity through create, start and resume, as a launched player
        // activity would be.
        ActivityController<Activity> unity = Robolectric.buildActivity(Activity.class).setup();
        Activity activity = unity.get();
        SDKBridge.init(activity);
        AnalyticsControl.activeThinkingData(activity, "example-app-id", false);
        // Blocks until ThinkingData has logged the session event and the register-date property,
        // so later output is not interleaved with startup; each wait gives up silently after about
        // five seconds.
        waitForLog("\"#event_name\":\"new_session\"");
        waitForLog("sdk_register_date");
        // Runs tasks posted to the main looper by the init calls before the C# calls begin.
        shadowOf(Looper.getMainLooper()).idle();

        step("C#: events, properties, account, purchase");
        SDKBridge.sendEvent("level_up", "{\"level\":3}");
        SDKBridge.sendAppsFlyerEvent("tutorial_done");
        SDKBridge.sendFirebaseEvent("shop_open");
        SDKBridge.setUserProperty("vip", "gold");
        SDKBridge.setUserProperties("{\"coins\":120}");
        SDKBridge.setOnceProperty("first_level", "1");
        SDKBridge.setOnceProperties("{\"first_shop\":\"sword\"}");
        SDKBridge.setAccount("player-42");
        AnalyticsControl.setTDPublicEventProperties(activity, "{\"server\":\"eu-1\"}");
        // A purchase of 4.99 in USD, with extra JSON properties.
        SDKBridge.sendPurchaseEvent(4.99, "USD", "{\"item\":\"gems\"}");
        AnalyticsControl.sendEvent("after_purchase", "{}");
        // Reads back the ids the analytics layer holds after setAccount.
        print("user id: " + AnalyticsControl.getUserId(activity) + ", distinct id: " + AnalyticsControl.getUserDistinctId(activity));

        step("The game goes to the background after two seconds");
        // Lets real time pass, so the session being closed has a nonzero length.
        Thread.sleep(2500);
        // Stopping the only started activity and starting it again mimics leaving the game and
        // coming back.
        unity.pause().stop();
        unity.start().resume();

        step("C#: requestDeepLink, requestTagMessage");
        AnalyticsControl.requestDeepLink(activity, new OnCallBackListener() {
            public void onCallBack(String url) { print("deep link: " + url); }
        });
        // The tag reply comes on another thread, and either callback releases the latch; after ten
        // seconds the run goes on, whatever the outcome.
        final CountDownLatch tagDone = new CountDownLatch(1);
        AnalyticsControl.requestTagMessage(activity, false, new OnCallBackDelegate() {
            public void onSuccess(String result) { print("tag reply: " + result); tagDone.countDown(); }
            public void onFailure(int errorCode, String errorMessage) { print("tag failed: " + errorCode + " " + errorMessage); tagDone.countDown(); }
        });
        tagDone.await(10, TimeUnit.SECONDS);
        print("deep link: none for this install; the listener hears only of a deferred link Facebook has");
        print("saved deep link: \"" + AnalyticsControl.getDeepLink() + "\"");

        step("C#: SDKAdmob");
        // Each ready check is printed just before the matching show call, so the output pairs
        // them.
        SDKAdmob.init();
        SDKAdmob.setRewardedAdListener("RewardHandler");
        print("banner ready: " + SDKAdmob.isBannerReady());
        SDKAdmob.showBottomADBannar("home");
        SDKAdmob.hiddenADBannar();
        print("interstitial ready: " + SDKAdmob.isInterstitialReady());
        SDKAdmob.showInterstitialADWithAdScene("level_end");
        print("rewarded ready: " + SDKAdmob.isRewardVideoReady());
        SDKAdmob.showRewardVideoWithAdScene("double_coins");

        step("The ad SDK: setAdCallback, then FullPubNativeActivity");
        // Registers Picasso's content provider, which Picasso needs before the activity loads
        // images.
        Robolectric.setupContentProvider(PicassoProvider.class);
        // Title, description, call to action and rating 4.5, the values the ad activity's views
        // are later read back against.
        final NativeAd ad = new NativeAd("Space Miner", "Dig asteroids with friends.", "Install", 4.5f, null, null);
        // The callback must be set before the activity is built; its a() supplies the ad to draw.
        FullPubNativeActivity.setAdCallback(new dn() {
            public NativeAd a() { return ad; }
            public void aD() { print("ad callback: aD (closed)"); }
            public void onAdClick() { print("ad callback: onAdClick"); }
        });
        FullPubNativeActivity adActivity = Robolectric.buildActivity(FullPubNativeActivity.class).setup().get();
        print("title: " + text(adActivity, R.id.ad_title) + ", text: " + text(adActivity, R.id.ad_description)
                + ", rating: " + ((RatingBar) adActivity.findViewById(R.id.ad_rating)).getRating()
                + ", call to action: " + text(adActivity, R.id.ad_call_to_action));
        // Three passes of 1.1 seconds, each running posted UI work, follow the close countdown
        // until the close image shows.
        for (int second = 0; second < 3; second++) {
            print("close countdown: " + text(adActivity, R.id.closeTime));
            Thread.sleep(1100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        print("close image shown: " + (adActivity.findViewById(R.id.closeImage).getVisibility() == View.VISIBLE));
        // A click on the ad body, then the close button; the callback logs each one.
        adActivity.findViewById(R.id.ad_container).performClick();
        adActivity.findViewById(R.id.close_btn).performClick();
        print("ad finished: " + adActivity.isFinishing());
        step("Done");
        // Stops the local server so its thread does not outlive the test.
        tagServer.stop();
    }

    /**
     * Throws ClassCastException if the view with this id is not a TextView.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Prints the stand-ins' log lines that came since the last print. */
    private synchronized void flush() {
        // getLogs returns every line logged so far, so the loop starts at shown rather than at
        // zero; the method is synchronized because print is also called from callback threads.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (; shown < logs.size(); shown++) {
            ShadowLog.LogItem item = logs.get(shown);
            // A line is echoed if its tag is listed, or if its message starts with or contains one
            // of the two texts.
            if (TAGS.contains(item.tag) || item.msg.startsWith("Created app event") || item.msg.contains("sendTrackingWithEvent")) {
                System.out.println("  " + item.tag + ": " + item.msg);
            }
        }
    }

    private void print(String line) {
        // Flushing first keeps SDK log lines ahead of the line they led to.
        flush();
        System.out.println("  " + line);
    }

    private void step(String name) {
        // Step names are printed unindented, as headings for the indented lines below them.
        flush();
        System.out.println(name);
    }

    private static void waitForLog(String text) throws InterruptedException {
        // Polls up to 100 times at 50 ms intervals, about five seconds, and returns without error
        // on timeout; a match anywhere in the tag's history counts, including earlier lines.
        for (int i = 0; i < 100; i++) {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ThinkingAnalyticsSDK")) {
                if (item.msg.contains(text)) return;
            }
            Thread.sleep(50);
        }
    }
}
