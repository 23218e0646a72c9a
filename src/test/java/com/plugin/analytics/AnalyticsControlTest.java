/*
 * Drives AnalyticsControl through Robolectric the way a game would, and checks what reaches each
 * analytics SDK by reading the Android log. ThinkingData records come back as JSON through
 * Host.records and Host.await, while Facebook and AppsFlyer calls are matched as text in their log
 * lines by logs. Tests that need a running session call startGame first, which initializes from
 * the Application, builds an activity, starts ThinkingData and waits for the first records.
 * tearDown resets the static state that AnalyticsControl and TimerTools keep, so sessions,
 * counters and event-name maps do not carry from one test into the next.
 */
package com.plugin.analytics;

import static host.Host.await;
import static host.Host.records;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.appsflyer.AppsFlyerLib;
import com.calbetor.lib.base.NetWorkHelper;
import com.calbetor.lib.base.OnCallBackDelegate;
import com.calbetor.lib.base.OnCallBackListener;
import com.calbetor.lib.base.SharedPreferencesUtils;
import com.calbetor.lib.base.TimerTools;
import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.facebook.applinks.AppLinkData;
import com.google.analytics.DeepLinkUrlCallback;
import com.google.analytics.DeferredLinkHandler;
import com.google.analytics.FacebookEventLogger;
import com.google.analytics.FirebaseEventLogger;
import com.unity3d.player.SDKBridge;

import host.Host;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import tagserver.TagServer;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsControlTest {
    /**
     * Carries the manifest meta-data that Host.app writes: the SDK keys and the ThinkingData URL.
     */
    private Application app;
    /**
     * Set by startGame; later steps move this same activity through pause, stop and start to close
     * and reopen a session.
     */
    private ActivityController<Activity> game;

    @Before
    public void setUp() {
        // Fetched for each test, so the meta-data keys are in place before any call below reads
        // them.
        app = Host.app();
    }

    @After
    public void tearDown() {
        // AnalyticsControl and TimerTools hold their state in static fields, so each part is
        // undone here; onDestroy comes first because, as the background test shows, it is what
        // stops ThinkingData.
        AnalyticsControl.onDestroy();
        TimerTools.cancelTimer();
        AnalyticsControl.sessionCounter = 0;
        AnalyticsControl.setReflectMap(null);
    }

    /** What the game does: init from its Application, then Unity's activity starts ThinkingData. */
    private Activity startGame() throws Exception {
        AnalyticsControl.initAnalytics(app);
        // Debug logging makes Facebook and AppsFlyer write their events to the log, which is where
        // logs() looks for them.
        FacebookSdk.setIsDebugEnabled(true);
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
        AppsFlyerLib.getInstance().setDebugLog(true);
        game = Robolectric.buildActivity(Activity.class).setup();
        SDKBridge.init(game.get());
        AnalyticsControl.activeThinkingData(game.get(), "test-app", false);
        // Waits for the session's first records so that later records(...).get(0) calls never meet
        // an empty list.
        await("track", "new_session", 1);
        await("user_setOnce", null, 1);
        return game.get();
    }

    /** The SDK's log lines under tag that hold text, once count of them came or 5 s passed. */
    private static List<String> logs(String tag, String text, int count) throws Exception {
        List<String> found = new ArrayList<>();
        // The list is rebuilt on every poll rather than appended to, so no message is counted
        // twice. 100 polls of 50 ms give the 5 s limit, and a short list is returned as it is,
        // leaving the assertion to fail.
        for (int i = 0; i < 100 && found.size() < count; i++) {
            Thread.sleep(50);
            found.clear();
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
                if (item.msg.contains(text)) found.add(item.msg);
            }
        }
        return found;
    }

    @Test
    public void initAnalyticsJoinsTheSdksAndRestoresTheSavedDeepLink() {
        // A deep link saved in the "user" preferences before init must come back from getDeepLink
        // without any new link arriving.
        new SharedPreferencesUtils(app, "user").put("DeepLinkUrl", "game://saved").apply();
        AnalyticsControl.initAnalyticsWithAFCallback(app, null);
        assertNotNull(FacebookEventLogger.logger);
        assertNotNull(FirebaseEventLogger.analytics);
        assertEquals("game://saved", AnalyticsControl.getDeepLink());

        // Starting an activity after init raises sessionCounter to 1; without activeThinkingData,
        // analytics still reports itself as disabled.
        Robolectric.buildActivity(Activity.class).setup();
        assertEquals(1, AnalyticsControl.sessionCounter);
        assertFalse(AnalyticsControl.isAnalyticsEnabled());
    }

    @Test
    public void thinkingDataLogsNewDeviceOnceAndCountsDistinctPlayDays() throws Exception {
        Activity activity = startGame();
        // startGame already waited for the first user_setOnce, so index 0 is the new-device record
        // carrying its register date.
        JSONObject device = records("user_setOnce", null).get(0).getJSONObject("properties");
        assertTrue(device.has("sdk_register_date"));
        assertEquals(1, records("track", "new_session").get(0).getJSONObject("properties").getInt("sdk_play_day"));

        // A second start on the same day leaves sdk_play_day at 1; await returns the last of the
        // two new_session records.
        AnalyticsControl.activeThinkingData(activity, "test-app", false);
        assertEquals(1, await("track", "new_session", 2).getJSONObject("properties").getInt("sdk_play_day"));

        // Moving the saved appStartTime two days back makes the third start a new play day. The
        // count goes from 1 to 2 even though two days passed, so it counts play days, not elapsed
        // days.
        long twoDaysAgo = System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000L;
        new SharedPreferencesUtils(app, "app_data").put("appStartTime", twoDaysAgo).apply();
        AnalyticsControl.activeThinkingData(activity, "test-app", false);
        assertEquals(2, await("track", "new_session", 3).getJSONObject("properties").getInt("sdk_play_day"));
        // Three starts produced only one new_device event.
        assertEquals(1, records("track", "new_device").size());
    }

    @Test
    public void goingToTheBackgroundClosesTheSessionWithItsTime() throws Exception {
        startGame();
        // 2.2 s in the foreground, so sdk_session_time in the close record comes to at least 2
        // whole seconds.
        Thread.sleep(2200);
        game.pause().stop();
        int seconds = await("track", "sdk_close_session", 1).getJSONObject("properties").getInt("sdk_session_time");
        assertTrue(seconds >= 2);

        // Counts the AppsFlyer new_session lines so far, so the restart can be checked as adding
        // exactly one.
        int newSessions = logs("AppsFlyer_6.13.0", "sendTrackingWithEvent: new_session", 1).size();
        game.start();
        // Session time starts again on returning to the foreground: right after start the counter
        // reads 0 or 1.
        assertTrue(AnalyticsControl.getAndIncrementSessionTime() <= 1);
        assertEquals(newSessions + 1, logs("AppsFlyer_6.13.0", "sendTrackingWithEvent: new_session", newSessions + 1).size());
        game.pause().stop();
        // The second pause and stop add no second close record.
        assertEquals(1, records("track", "sdk_close_session").size());

        // After onDestroy, ThinkingData reports stopped and sendEvent records nothing.
        AnalyticsControl.onDestroy();
        assertFalse(AnalyticsControl.isThinkingDataStarted());
        AnalyticsControl.sendEvent("after_destroy", "{}");
        assertTrue(records("track", "after_destroy").isEmpty());
    }

    @Test
    public void eventsGoToFacebookUnderBothNamesAndToThinkingDataUnderTheGamesName() throws Exception {
        startGame();
        HashMap<String, String> names = new HashMap<>();
        names.put("level_up", "fb_level_up");
        // With the map in place, Facebook gets the event under both the game's name and the mapped
        // name, while ThinkingData gets only the game's name.
        AnalyticsControl.setReflectMap(names);
        SDKBridge.sendEvent("level_up", "{\"level\":3}");
        assertEquals(1, logs("FacebookSDK.AppEvents", "\"_eventName\":\"level_up\"", 1).size());
        assertEquals(1, logs("FacebookSDK.AppEvents", "\"_eventName\":\"fb_level_up\"", 1).size());
        // The JSON string params become ThinkingData properties with numbers kept as numbers, so
        // level reads back as the int 3.
        assertEquals(3, records("track", "level_up").get(0).getJSONObject("properties").getInt("level"));
        assertTrue(records("track", "fb_level_up").isEmpty());

        Bundle params = new Bundle();
        params.putInt("coins", 5);
        // A Bundle works as well as a JSON string for ThinkingData properties.
        AnalyticsControl.sendThinkingDataEvent("reward", params);
        assertEquals(5, records("track", "reward").get(0).getJSONObject("properties").getInt("coins"));
        SDKBridge.sendAppsFlyerEvent("tutorial_done");
        assertEquals(1, logs("AppsFlyer_6.13.0", "sendTrackingWithEvent: tutorial_done", 1).size());
    }

    @Test
    public void purchasesReachFacebookAndAppsFlyer() throws Exception {
        startGame();
        // One call reaches Facebook as fb_mobile_purchase, with the amount as _valueToSum and the
        // JSON params merged in, and reaches AppsFlyer as af_purchase.
        SDKBridge.sendPurchaseEvent(4.99, "USD", "{\"item\":\"gems\"}");
        String purchase = logs("FacebookSDK.AppEvents", "fb_mobile_purchase", 1).get(0);
        assertTrue(purchase.contains("\"_valueToSum\":4.99") && purchase.contains("\"item\":\"gems\""));
        assertEquals(1, logs("AppsFlyer_6.13.0", "sendTrackingWithEvent: af_purchase", 1).size());

        // An invalid currency code and null params still produce a second AppsFlyer purchase.
        AnalyticsControl.sendPurchaseEvent(app, 1, "not a currency", null);
        assertEquals(2, logs("AppsFlyer_6.13.0", "sendTrackingWithEvent: af_purchase", 2).size());
    }

    @Test
    public void userPropertiesReachThinkingDataOnlyOnceStarted() throws Exception {
        // Set before ThinkingData starts; the loop below shows it never reaches any user_set
        // record.
        AnalyticsControl.setUserProperty(app, "early", "1");
        Activity activity = startGame();
        SDKBridge.setUserProperty("vip", "gold");
        SDKBridge.setUserProperties("{\"coins\":120}");
        // Invalid JSON adds no user_set, which is why the last two user_set records are the vip
        // and coins ones read from the end below.
        SDKBridge.setUserProperties("not json");
        SDKBridge.setOnceProperty("first_level", "1");
        AnalyticsControl.setAddedProperty(activity, "wins", 2);
        List<JSONObject> sets = records("user_set", null);
        assertEquals("gold", sets.get(sets.size() - 2).getJSONObject("properties").getString("vip"));
        assertEquals(120, sets.get(sets.size() - 1).getJSONObject("properties").getInt("coins"));
        for (JSONObject set : sets) assertFalse(set.getJSONObject("properties").has("early"));
        // The first user_setOnce is the device record from startGame, so the loop searches every
        // record for the one carrying first_level.
        await("user_setOnce", null, 2);
        boolean setOnce = false;
        for (JSONObject once : records("user_setOnce", null)) setOnce |= "1".equals(once.getJSONObject("properties").optString("first_level"));
        assertTrue(setOnce);
        assertEquals(2, records("user_add", null).get(0).getJSONObject("properties").getInt("wins"));
    }

    @Test
    public void setAccountStoresTheFirstIdAndThinkingDataCarriesIt() throws Exception {
        Activity activity = startGame();
        // Only the first account id is kept: the second setAccount leaves player-1.
        SDKBridge.setAccount("player-1");
        SDKBridge.setAccount("player-2");
        assertEquals("player-1", AnalyticsControl.getUserId(activity));
        AnalyticsControl.sendEvent("after_login", "{}");
        JSONObject event = records("track", "after_login").get(0);
        assertEquals("player-1", event.getString("#account_id"));
        // getUserDistinctId gives ThinkingData's distinct id, the same one stamped on each record.
        assertEquals(event.getString("#distinct_id"), AnalyticsControl.getUserDistinctId(activity));
    }

    @Test
    public void publicEventPropertiesAreMergedUntilCleared() throws Exception {
        Activity activity = startGame();
        // Public properties are merged into every later event until they are removed, one key at a
        // time or all at once.
        AnalyticsControl.setTDPublicEventProperties(activity, "{\"server\":\"eu\",\"channel\":\"web\"}");
        AnalyticsControl.sendEvent("first", "{}");
        AnalyticsControl.clearTDPublicEventProperty(activity, "server");
        AnalyticsControl.sendEvent("second", "{}");
        AnalyticsControl.clearTDPublicEventProperties(activity);
        AnalyticsControl.sendEvent("third", "{}");
        assertEquals("eu", records("track", "first").get(0).getJSONObject("properties").getString("server"));
        JSONObject second = records("track", "second").get(0).getJSONObject("properties");
        assertFalse(second.has("server"));
        assertEquals("web", second.getString("channel"));
        assertFalse(records("track", "third").get(0).getJSONObject("properties").has("channel"));
    }

    @Test
    public void deferredDeepLinkIsSavedAndHandedToTheListener() throws Exception {
        // AppLinkData.createFromActivity takes the link from the activity's VIEW intent, which is
        // then fed to the handler as if it had been fetched as a deferred link.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("game://level/7"));
        Activity linked = Robolectric.buildActivity(Activity.class, intent).get();
        final List<String> heard = new ArrayList<>();
        new DeferredLinkHandler(new DeepLinkUrlCallback(app, new OnCallBackListener() {
            public void onCallBack(String url) { heard.add(url); }
        })).onDeferredAppLinkDataFetched(AppLinkData.createFromActivity(linked));
        // The listener hears the URL once. The URL is also kept in AnalyticsControl and saved
        // under DeepLinkUrl in the "user" preferences, the same key the first test restores from.
        assertEquals("[game://level/7]", heard.toString());
        assertEquals("game://level/7", AnalyticsControl.getDeepLinkUrl());
        assertEquals("game://level/7", new SharedPreferencesUtils(app, "user").get("DeepLinkUrl", ""));
    }

    @Test
    public void tagRequestSendsOneAtATimeAndReportsReplyOrFailure() throws Exception {
        TagServer server = new TagServer();
        // The debug flag of requestTagMessage selects between these: false reaches /tag, true
        // reaches /missing, which the server answers with 404.
        Host.metaData().putString("url_tag", NetWorkHelper.log(server.url("/tag")));
        Host.metaData().putString("url_tag_debug", NetWorkHelper.log(server.url("/missing")));
        Activity activity = startGame();
        SDKBridge.setAccount("player-1");
        // The delegate may be called off the test thread, so replies pass through a blocking queue
        // that the test polls with a timeout.
        final BlockingQueue<String> replies = new ArrayBlockingQueue<>(4);
        OnCallBackDelegate delegate = new OnCallBackDelegate() {
            public void onSuccess(String result) { replies.add(result); }
            public void onFailure(int errorCode, String errorMessage) { replies.add("failed " + errorCode); }
        };
        // Two requests sent back to back yield a single reply, as the empty queue at the end
        // confirms.
        AnalyticsControl.requestTagMessage(activity, false, delegate);
        AnalyticsControl.requestTagMessage(activity, false, delegate);
        // The server answers with the decoded params, so the reply shows what was sent: the
        // account id, ThinkingData's distinct id and the package name.
        JSONObject reply = new JSONObject(replies.poll(10, TimeUnit.SECONDS));
        assertEquals("player-1", reply.getString("accountId"));
        assertEquals(AnalyticsControl.getUserDistinctId(activity), reply.getString("taDistinctId"));
        assertEquals(app.getPackageName(), reply.getString("packageName"));

        AnalyticsControl.requestTagMessage(activity, true, delegate);
        // The HTTP status from /missing reaches onFailure as errorCode.
        assertEquals("failed 404", replies.poll(10, TimeUnit.SECONDS));
        assertEquals(0, replies.size());
        server.stop();
    }
}
