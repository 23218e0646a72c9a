/*
 * Robolectric tests for the base helpers: NetWorkHelper against a MockWebServer, its encoding
 * pair, FileHelper, SharedPreferencesUtils, TimerTools, RequestPermission and SentryManger.
 * Network results arrive on other threads and are collected as text in a blocking queue that tests
 * poll. tearDown shuts the server down and resets the static timer and Sentry, so one test's state
 * does not carry into the next.
 */
package com.calbetor.lib.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;

import host.Host;

import io.sentry.Sentry;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaseHelpersTest {
    private Application app;
    private MockWebServer server;
    /**
     * Holds at most four unread results; a fifth add throws IllegalStateException. Successes are
     * stored as "ok body" and failures as "failed code".
     */
    private final BlockingQueue<String> results = new ArrayBlockingQueue<>(4);
    private final NetWorkListener listener = new NetWorkListener() {
        public void onRequestSuccess(String response) { results.add("ok " + response); }
        public void onRequestFailed(int errorCode, String errorMessage) { results.add("failed " + errorCode); }
    };

    @Before
    public void setUp() throws Exception {
        app = Host.app();
        server = new MockWebServer();
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
        // TimerTools and SentryManger keep static state, so each test resets them.
        TimerTools.cancelTimer();
        SentryManger.destroy();
    }

    private String result() throws InterruptedException {
        // Returns null after ten seconds, so a missing callback fails the assertion instead of
        // hanging the test.
        return results.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void encodedPostSendsDefaultFieldsAndDecodesTheReply() throws Exception {
        Tools.setUserId(app, "user-1");
        // The reply is encoded with log, and the listener is expected to receive it decoded.
        server.enqueue(new MockResponse().setBody(NetWorkHelper.log("{\"tag\":\"whale\"}")));
        JSONObject params = new JSONObject().put("platform", "ios");
        NetWorkHelper.makeHttpPostRequest(app, server.url("/tag").toString(), params, listener);

        assertEquals("ok {\"tag\":\"whale\"}", result());
        RecordedRequest request = server.takeRequest();
        // The request carries header v=3, and its JSON body holds an encoded "params" string.
        // Decoded, that string has the caller's fields plus packageName, _cloudApiVersion 3 and
        // the uId stored by setUserId.
        assertEquals("3", request.getHeader("v"));
        JSONObject sent = new JSONObject(NetWorkHelper.log1(new JSONObject(request.getBody().readUtf8()).getString("params")));
        assertEquals("ios", sent.getString("platform"));
        assertEquals(app.getPackageName(), sent.getString("packageName"));
        assertEquals(3, sent.getInt("_cloudApiVersion"));
        assertEquals("user-1", sent.getString("uId"));
    }

    @Test
    public void plainPostAndGetPassBodiesThroughAndReportHttpCodes() throws Exception {
        server.enqueue(new MockResponse().setBody("plain reply"));
        // The 503 response shows that the HTTP status, not -1, is passed to onRequestFailed.
        server.enqueue(new MockResponse().setResponseCode(503));
        NetWorkHelper.makeHttpPostRequestWithoutEncry(app, server.url("/post").toString(), "{\"a\":1}", listener);
        assertEquals("ok plain reply", result());
        assertEquals("{\"a\":1}", server.takeRequest().getBody().readUtf8());

        NetWorkHelper.makeHttpGetRequestWithoutEncry(app, server.url("/get").toString(), listener);
        assertEquals("failed 503", result());
        assertEquals("GET", server.takeRequest().getMethod());
    }

    @Test
    public void requestsFailWithMinusOneForBadParamsNoNetworkAndIoErrors() throws Exception {
        // An empty URL, a null body and a null URL each fail with -1; all three results are the
        // same, so their order does not matter.
        NetWorkHelper.makeHttpPostRequest(app, "", new JSONObject(), listener);
        NetWorkHelper.makeHttpPostRequestWithoutEncry(app, server.url("/").toString(), null, listener);
        NetWorkHelper.makeHttpGetRequestWithoutEncry(app, null, listener);
        assertEquals("failed -1", result());
        assertEquals("failed -1", result());
        assertEquals("failed -1", result());

        // With the server shut down, the connection fails and is reported as -1.
        server.shutdown();
        NetWorkHelper.makeHttpGetRequestWithoutEncry(app, server.url("/").toString(), listener);
        assertEquals("failed -1", result());

        // With no active network, the request fails with -1 before any connection; the queue is
        // then expected to be empty.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        NetWorkHelper.makeHttpPostRequest(app, "http://127.0.0.1:9/", null, listener);
        assertEquals("failed -1", result());
        assertEquals(0, results.size());
    }

    @Test
    public void logRoundTripsAnyTextAndLog1RefusesWhatLogDidNotWrite() {
        // Mixes ASCII, accented, CJK and an emoji surrogate pair, so the encoding must round-trip
        // UTF-8.
        String text = "{\"name\":\"Zoë 玩家 🎮\",\"n\":1}";
        String encoded = NetWorkHelper.log(text);
        // The encoded text uses only the base64 alphabet.
        assertTrue(encoded.matches("[A-Za-z0-9+/=]+"));
        assertEquals(text, NetWorkHelper.log1(encoded));
        assertEquals("", NetWorkHelper.log1(NetWorkHelper.log("")));
        assertNull(NetWorkHelper.log1("not base64!"));
        assertNull(NetWorkHelper.log1(null));
    }

    @Test
    public void filesAreWrittenEncodedAndReadBack() throws Exception {
        String path = new File(app.getFilesDir(), "cfg.json").getPath();
        assertTrue(FileHelper.saveCfgFile(path, "{\"level\":\"été\"}"));
        assertEquals("{\"level\":\"été\"}", FileHelper.readCfgFile(path));
        assertFalse(FileHelper.writeFile(path, null));
        assertEquals("", FileHelper.readFile(new File(app.getFilesDir(), "missing").getPath()));
        // Counts this process's open file descriptors, Linux only, before 100 reads; fewer than 50
        // new ones shows readCfgFile closes what it opens.
        int openFiles = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 100; i++) {
            FileHelper.readCfgFile(path);
        }
        assertTrue(new File("/proc/self/fd").list().length < openFiles + 50);
    }

    @Test
    public void preferencesSaveOnlyOnApply() {
        SharedPreferencesUtils prefs = new SharedPreferencesUtils(app, SharedPreferencesUtils.SP_BASE_DATA);
        // Nothing is stored before apply, and the empty key is skipped, so getAll later holds five
        // entries.
        prefs.put("s", "v").put("i", 2).put("b", true).put("f", 1.5f).put("l", 7L).put("", "skipped");
        assertFalse(prefs.contains("s"));
        prefs.apply();
        assertEquals("v", prefs.get("s", ""));
        assertEquals(2, prefs.get("i", 0));
        assertTrue(prefs.get("b", false));
        assertEquals(1.5f, prefs.get("f", 0f), 0);
        assertEquals(7L, prefs.get("l", 0L));
        assertEquals(5, prefs.getAll().size());
        prefs.remove("s").apply();
        assertFalse(prefs.contains("s"));
        prefs.clear().apply();
        assertTrue(prefs.getAll().isEmpty());
    }

    @Test
    public void timerTicksEverySecondUntilCancelled() throws Exception {
        final List<String> ticks = new ArrayList<>();
        TimerTools.startTimer(new OnCallBackListener() {
            public void onCallBack(String tick) { ticks.add(tick); }
        });
        // After 3.5 s the ticks are "1", "2" and "3"; once cancelled, no more arrive.
        Thread.sleep(3500);
        TimerTools.cancelTimer();
        assertEquals("[1, 2, 3]", ticks.toString());
        Thread.sleep(1200);
        assertEquals(3, ticks.size());
        // A listener that cancels on its tick: the others still hear that tick.
        TimerTools.startTimer(new OnCallBackListener() {
            public void onCallBack(String tick) { TimerTools.cancelTimer(); }
        });
        TimerTools.startTimer(new OnCallBackListener() {
            public void onCallBack(String tick) { ticks.add(tick); }
        });
        // Waits up to about five seconds for the fourth tick.
        for (int i = 0; i < 100 && ticks.size() < 4; i++) {
            Thread.sleep(50);
        }
        assertEquals("[1, 2, 3, 1]", ticks.toString());
    }

    @Test
    public void permissionsAreAskedOnceEachUntilGranted() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The duplicate and the empty name are dropped, so only one permission is requested, with
        // RequestPermission.requestCode.
        RequestPermission.addRequestPermission(Manifest.permission.CAMERA);
        RequestPermission.addRequestPermission(Manifest.permission.CAMERA);
        RequestPermission.addRequestPermission("");
        RequestPermission.requestPermission(activity);
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestedPermissions.length);
        assertEquals(RequestPermission.requestCode, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertFalse(RequestPermission.grantPermission(activity, Manifest.permission.CAMERA));

        // Once the permission is granted, grantPermission reports true.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        assertTrue(RequestPermission.grantPermission(activity, Manifest.permission.CAMERA));
    }

    @Test
    public void sentryStartsWithTheDsnGiven() {
        // The test expects version "1.0" to become release "1.0.0".
        SentryManger.setSentryDsn("http://key@127.0.0.1:9/1", "1.0");
        SentryManger.initSentry(app);
        assertTrue(Sentry.isEnabled());
        assertEquals("1.0.0", Sentry.getCurrentHub().getOptions().getRelease());
        // Closing Sentry keeps it from staying enabled for later tests.
        Sentry.close();
    }
}
