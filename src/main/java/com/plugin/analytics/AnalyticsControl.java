/*
 * Static entry point that sends analytics calls on to AppsFlyer, Facebook, Flurry, Firebase, the
 * Play install referrer, ThinkingData through ThinkingTracker, and Sentry. initAnalytics runs
 * first with the Application: it sets up Sentry and then, in a process that Tools.inProcess
 * accepts, starts the SDKs and fills the shared FacebookEventLogger.logger and
 * FirebaseEventLogger.analytics handles. activeThinkingData later raises thinkingDataStarted,
 * which gates every later ThinkingTracker call, and starts the session timer; onDestroy drops the
 * handles and lowers the flag. Optional SDKs are touched only after Tools.canGetClass finds their
 * class. The event senders convert between JSON strings and Bundles so each SDK gets the form it
 * accepts.
 */
package com.plugin.analytics;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.android.installreferrer.api.InstallReferrerClient;
import com.appsflyer.AppsFlyerLib;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.applinks.AppLinkData;
import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryPerformance;
import com.google.analytics.ActivityLifecycleObserver;
import com.google.analytics.AppInstanceIdCallback;
import com.google.analytics.AppsFlyerConversionAdapter;
import com.google.analytics.DeepLinkUrlCallback;
import com.google.analytics.DeferredLinkHandler;
import com.google.analytics.DeviceInfoReporter;
import com.google.analytics.FacebookEventLogger;
import com.google.analytics.FirebaseEventLogger;
import com.google.analytics.InstallReferrerHandler;
import com.google.analytics.NetWorkCallbackAdapter;
import com.google.analytics.SessionTimerCallback;
import com.google.analytics.SuccessCallbackAdapter;
import com.google.analytics.ThinkingTracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.calbetor.lib.base.NetWorkHelper;
import com.calbetor.lib.base.OnCallBackDelegate;
import com.calbetor.lib.base.OnCallBackListener;
import com.calbetor.lib.base.SentryManger;
import com.calbetor.lib.base.SharedPreferencesUtils;
import com.calbetor.lib.base.TimerTools;
import com.calbetor.lib.base.Tools;

import io.sentry.Sentry;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class AnalyticsControl {

    /**
     * Loaded from the user preference key DeepLinkUrl at the end of initialization. setDeepLinkUrl
     * replaces it in memory without writing it back, and onDestroy resets it to empty.
     * getDeepLinkUrl and getDeepLink both read it.
     */
    private static String deepLinkUrl = "";

    /**
     * Raised only by activeThinkingData once its arguments pass validation, and lowered by
     * onDestroy. While it is false, every ThinkingData helper here does nothing and
     * getUserDistinctId returns an empty string.
     */
    private static boolean thinkingDataStarted = false;

    /**
     * This is a post-increment: with sessionTime 4 it returns 4 and leaves 5, so the first call
     * after a reset yields 0.
     */
    public static long getAndIncrementSessionTime() {
        return sessionTime++;
    }

    /**
     * Read by sendCloseSessionEvent, which reports it once it reaches 2 and then zeroes it.
     * onDestroy leaves it unchanged.
     */
    private static long sessionTime = 0;

    public static String getDeepLinkUrl() {
        return deepLinkUrl;
    }

    /**
     * Returns the value just assigned; only the field changes.
     */
    public static String setDeepLinkUrl(String url) {
        return deepLinkUrl = url;
    }

    public static boolean isThinkingDataStarted() {
        return thinkingDataStarted;
    }

    public static long resetSessionTime() {
        return sessionTime = 0;
    }

    /**
     * One shared observer instance, registered with the Application by each initialization that
     * passes the process check.
     */
    private static Application.ActivityLifecycleCallbacks lifecycleCallbacks = new ActivityLifecycleObserver();

    public static int sessionCounter = 0;

    public static boolean isAnalyticsEnabled() {
        return analyticsEnabled;
    }

    /**
     * Returns the new value, which is always false. onDestroy switches the flag back to true.
     */
    public static boolean disableAnalytics() {
        return analyticsEnabled = false;
    }

    /**
     * Returns false, the new value; once the flag is cleared, requestTagMessage can send again.
     */
    public static boolean resetTagRequested() {
        return tagRequested = false;
    }

    private static boolean analyticsEnabled = true;
    private static boolean tagRequested = false;

    /**
     * Same as the full variant with no attribution listener, so AppsFlyerConversionAdapter
     * receives null.
     */
    public static void initAnalytics(Application application) {
        initAnalyticsWithAFCallback(application, null);
    }

    public static void initAnalyticsWithAFCallback(Application application, AFAttributionANDDeepLinkListener afListener) {
        if (application == null) {
            return;
        }
        // Sentry is set up before the process check. A process that Tools.inProcess rejects still
        // gets Sentry, but none of the tags or SDKs below.
        SentryManger.initSentry(application);
        if (!Tools.inProcess(application, application.getPackageName())) {
            return;
        }
        Sentry.setTag("sdk_game_version", Tools.getGameVersionCode(application.getApplicationContext()));
        Sentry.setTag("sdk_game_build", String.valueOf(Tools.getGameBuildCode(application)));
        Sentry.setTag("sdk_source", "SDK");
        Sentry.setTag("sdk_sdk_build", String.valueOf(Tools.getPluginVersionCode(application)));
        Sentry.setTag("sdk_sdk_version", Tools.getPluginVersion(application));
        Sentry.setTag("pn", application.getPackageName());
        // AF
        String afKey = "";
        // If the manifest has no meta-data bundle, metaData is null and the call throws inside the
        // try. The catch leaves afKey empty, and AppsFlyer is then initialized with an empty key
        // rather than skipped.
        try {
            PackageItemInfo packageItemInfo = application.getPackageManager().getApplicationInfo(application.getPackageName(), PackageManager.GET_META_DATA);
            afKey = packageItemInfo.metaData.getString("AppsFlyerLib_key");
            if (afKey == null) afKey = "";
        } catch (Exception e) {
        }
        // The device id and debug setting are applied between init and start, so start runs with
        // both in place.
        AppsFlyerLib.getInstance().init(afKey, new AppsFlyerConversionAdapter(afListener), application.getApplicationContext());
        AppsFlyerLib.getInstance().setAndroidIdData(Tools.getDeviceId(application));
        AppsFlyerLib.getInstance().setDebugLog(false);
        AppsFlyerLib.getInstance().start(application);
        application.registerActivityLifecycleCallbacks(lifecycleCallbacks);
        // Facebook
        if (Tools.canGetClass("com.facebook.FacebookSdk")) {
            FacebookSdk.sdkInitialize(application);
            AppEventsLogger.activateApp(application);
        }
        // FLURRY
        String flurry_key = (String) Tools.getMetaData(application, "flurry_key");
        // Flurry starts only when its class loads and the flurry_key meta-data is non-empty;
        // otherwise it is skipped without any message.
        if (Tools.canGetClass("com.flurry.android.FlurryAgent") && !TextUtils.isEmpty(flurry_key)) {
            new FlurryAgent.Builder()
                    .withDataSaleOptOut(true) // CCPA compliance
                    .withCaptureUncaughtExceptions(true) // Enable crash reporting
                    .withIncludeBackgroundSessionsInMetrics(true) // Include background sessions
                    .withLogLevel(Log.VERBOSE) // Set log level to verbose
                    .withPerformanceMetrics(FlurryPerformance.ALL) // Enable performance metrics
                    .build(application, flurry_key);
        }
        if (Tools.canGetClass("com.facebook.FacebookSdk")) {
            // The logger is created once and reused by later initializations. Because onDestroy
            // nulls it, the next initialization creates a new one.
            if (FacebookEventLogger.logger == null) {
                FacebookEventLogger.logger = AppEventsLogger.newLogger(application);
            }
        }
        if (Tools.canGetClass("com.google.firebase.analytics.FirebaseAnalytics")) {
            // Unlike the Facebook logger, the Firebase handle is replaced on every initialization,
            // and its personalized-ads and collection settings are set again each time.
            FirebaseEventLogger.analytics = FirebaseAnalytics.getInstance(application);
            FirebaseEventLogger.analytics.setUserProperty("allow_personalized_ads", "true");
            FirebaseEventLogger.analytics.setAnalyticsCollectionEnabled(true);
        }
        if (Tools.canGetClass("com.android.installreferrer.api.InstallReferrerClient")) {
            try {
                SharedPreferencesUtils sharedPreferencesUtils = new SharedPreferencesUtils(application, SharedPreferencesUtils.SP_ANALYSIS);
                String installJson = sharedPreferencesUtils.get("install_reference", "");
                // The referrer is requested only while nothing is stored under install_reference,
                // so once a value is saved, later launches open no connection. A failure while
                // building the client is printed and ignored.
                if (TextUtils.isEmpty(installJson)) {
                    InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(application).build();
                    referrerClient.startConnection(new InstallReferrerHandler(referrerClient, sharedPreferencesUtils, application));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // 发送新会话事件
        AppsFlyerLib.getInstance().logEvent(application, "new_session", null);
        // Firebase receives this event as new_session_fba, because sendFirebaseEvent appends the
        // suffix.
        sendFirebaseEvent("new_session", null);
        SharedPreferencesUtils sharedPreferencesUtils = new SharedPreferencesUtils(application, SharedPreferencesUtils.SP_USER);
        // Read after all SDKs are started. It stays empty when the key is absent.
        deepLinkUrl = sharedPreferencesUtils.get("DeepLinkUrl", "");
    }

    public static void requestDeepLink(Context application, OnCallBackListener onCallBackListener) {
        if (application == null) {
            return;
        }
        // Facebook deferred app links are the only source here. Without that SDK nothing is
        // fetched, and onCallBackListener is not called from this method.
        if (Tools.canGetClass("com.facebook.FacebookSdk")) {
            DeepLinkUrlCallback deeplinkUrlCallback = new DeepLinkUrlCallback(application, onCallBackListener);
            AppLinkData.fetchDeferredAppLinkData(application, new DeferredLinkHandler(deeplinkUrlCallback));
        }
    }


    public static void activeThinkingData(final Activity activity, String appId, boolean debug) {
        // The endpoint comes from the url_td config entry. An empty result makes the four-argument
        // form return without starting anything.
        String urlThink = Tools.getConfigUrl(activity, "url_td");
        activeThinkingData(activity, appId, urlThink, debug);
    }

    public static void activeThinkingData(final Activity activity, String appId, String urlThink, boolean debug) {
        if (activity == null || TextUtils.isEmpty(appId) || TextUtils.isEmpty(urlThink)) {
            return;
        }
        // The flag is raised before ThinkingTracker.initialize, so the gated helpers treat
        // ThinkingData as started from this point on.
        thinkingDataStarted = true;
        ThinkingTracker.initialize(activity, appId, urlThink, debug);
        // The advertising id request reports through DeviceInfoReporter. The Firebase app instance
        // id is fetched only if initAnalytics has already created FirebaseEventLogger.analytics.
        Tools.requestAdvertisingId(activity, new DeviceInfoReporter(activity));
        if (Tools.canGetClass("com.google.firebase.analytics.FirebaseAnalytics")) {
            AppInstanceIdCallback firebaseCallback = new AppInstanceIdCallback();
            try {
                if (FirebaseEventLogger.analytics != null) {
                    FirebaseEventLogger.analytics.getAppInstanceId().addOnSuccessListener(new SuccessCallbackAdapter(firebaseCallback));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        SessionTimerCallback timerCallback = new SessionTimerCallback();
        // Each call of this method starts the timer with a new SessionTimerCallback.
        TimerTools.startTimer(timerCallback);
    }

    public static void onPause() {
        if (thinkingDataStarted) {
            ThinkingTracker.onPause();
        }
    }

    public static void onResume() {
        if (thinkingDataStarted) {
            ThinkingTracker.onResume();
        }
    }

    /**
     * Clears the ThinkingData state, both SDK handles, the deep link and the analytics switch.
     * sessionTime, tagRequested and eventNameMap keep their values.
     */
    public static void onDestroy() {
        if (thinkingDataStarted) {
            ThinkingTracker.onDestroy();
        }
        if (Tools.canGetClass("com.facebook.FacebookSdk")) {
            FacebookEventLogger.logger = null;
        }
        if (Tools.canGetClass("com.google.firebase.analytics.FirebaseAnalytics")) {
            FirebaseEventLogger.analytics = null;
        }
        thinkingDataStarted = false;
        deepLinkUrl = "";
        analyticsEnabled = true;
        SentryManger.destroy();
    }

    public static void sendEvent(String event, String jsonStr) {
        if (TextUtils.isEmpty(event)) {
            return;
        }
        // The Bundle form is built for Facebook, while ThinkingData receives jsonStr unchanged;
        // Firebase and AppsFlyer are not called. Example: with eventNameMap {"level_up":
        // "fb_level"}, Facebook records level_up and fb_level with the same params.
        Bundle params = toBundle(jsonStr);
        if (Tools.canGetClass("com.facebook.FacebookSdk")) {
            FacebookEventLogger.logEvent(event, params);
            // Facebook gets both the original and the mapped name; ThinkingData gets the original
            // name only.
            if (eventNameMap != null && eventNameMap.containsKey(event)) {
                FacebookEventLogger.logEvent(eventNameMap.get(event), params);
            }
        }
        if (thinkingDataStarted) {
            ThinkingTracker.sendEvent(event, jsonStr);
        }
    }

    public static void sendFacebookEvent(String event, Bundle params) {
        if (TextUtils.isEmpty(event)) {
            return;
        }
        // Same Facebook path as sendEvent, except that the caller supplies the Bundle directly.
        if (Tools.canGetClass("com.facebook.FacebookSdk")) {
            FacebookEventLogger.logEvent(event, params);
            if (eventNameMap != null && eventNameMap.containsKey(event)) {
                FacebookEventLogger.logEvent(eventNameMap.get(event), params);
            }
        }
    }

    /**
     * A null Bundle becomes {} through toJson. The event name is passed on as given.
     */
    public static void sendThinkingDataEvent(String event, Bundle params) {
        if (thinkingDataStarted) {
            JSONObject jsonObject = toJson(params);
            ThinkingTracker.sendEvent(event, jsonObject.toString());
        }
    }

    public static void sendFirebaseEvent(String event, Bundle params) {
        if (!Tools.canGetClass("com.google.firebase.analytics.FirebaseAnalytics")) {
            return;
        }
        if (TextUtils.isEmpty(event)) {
            return;
        }
        // The suffix is appended, so purchase is logged as purchase_fba. sendFirebaseStandardEvent
        // below keeps the name unchanged.
        FirebaseEventLogger.logEvent(event + "_fba", params);
    }

    public static void sendFirebaseStandardEvent(String event, Bundle params) {
        if (!Tools.canGetClass("com.google.firebase.analytics.FirebaseAnalytics")) {
            return;
        }
        if (TextUtils.isEmpty(event)) {
            return;
        }
        FirebaseEventLogger.logEvent(event, params);
    }

    /**
     * Nothing happens when the Firebase handle is null, as it is before initAnalytics and after
     * onDestroy.
     */
    public static void setFirebaseUserProperty(String key, String value) {
        if (TextUtils.isEmpty(key)) {
            return;
        }
        if (Tools.canGetClass("com.google.firebase.analytics.FirebaseAnalytics")) {
            if (FirebaseEventLogger.analytics != null) {
                FirebaseEventLogger.analytics.setUserProperty(key, value);
            }
        }
    }

    public static void sendAppsFlyerEvent(Context application, String event, Map map) {
        if (application == null || TextUtils.isEmpty(event)) {
            return;
        }
        // The map goes to AppsFlyer as given and may be null, which is what initAnalytics passes
        // for new_session.
        AppsFlyerLib.getInstance().logEvent(application, event, map);
    }

    /**
     * Copies each non-null value under its key. A value that JSONObject rejects is dropped on its
     * own, and a null Bundle gives an empty object, so the caller always receives a JSONObject.
     */
    private static JSONObject toJson(Bundle bundle) {
        if (bundle == null) {
            return new JSONObject();
        }
        JSONObject jsonObject = new JSONObject();
        Set<String> set = bundle.keySet();
        for (String key : set) {
            Object val = bundle.get(key);
            if (val != null) {
                try {
                    jsonObject.put(key, val);
                } catch (Exception e) {

                }
            }
        }
        return jsonObject;
    }

    /**
     * Maps each value by type: 3.5 goes through putDouble, 7 through putInt and 10000000000
     * through putLong. Any other value is stored with String.valueOf, so true becomes "true", a
     * nested object becomes its JSON text and JSON null becomes "null". Null or malformed text is
     * caught and yields an empty Bundle, and keys added before a failure stay in it.
     */
    private static Bundle toBundle(String arg) {
        Bundle bundle = new Bundle();
        JSONObject json = null;
        try {
            json = new JSONObject(arg);
            Iterator it = json.keys();
            while (it.hasNext()) {
                String key = (String) it.next();
                Object value = json.opt(key);
                if (value instanceof Double) {
                    bundle.putDouble(key, Double.parseDouble(value.toString()));
                    continue;
                }
                if (value instanceof Long) {
                    bundle.putLong(key, Long.parseLong(value.toString()));
                    continue;
                }
                if (value instanceof Integer) {
                    bundle.putInt(key, Integer.parseInt(value.toString()));
                    continue;
                }
                bundle.putString(key, String.valueOf(value));
            }
        } catch (Exception ex) {
        }
        return bundle;
    }

    public static void sendPurchaseEvent(Context application, double amount, String currencyCode, String jsonStr) {
        Bundle bundle = toBundle(jsonStr);
        if (Tools.canGetClass("com.facebook.FacebookSdk")) {
            try {
                // BigDecimal.valueOf uses the double's string form, so 4.99 stays exactly 4.99. An
                // unknown or null currency code makes Currency.getInstance throw; the catch logs
                // it, and the AppsFlyer part below still runs.
                BigDecimal value = BigDecimal.valueOf(amount);
                Currency cur = Currency.getInstance(currencyCode);
                if (FacebookEventLogger.logger != null) {
                    FacebookEventLogger.logger.logPurchase(value, cur, bundle);
                }
            } catch (Exception e) {
                Log.e("error", e.toString());
            }
        }
        // A null context stops only the AppsFlyer half, because the Facebook purchase above has
        // already been logged.
        if (application == null) {
            return;
        }
        Map map = new HashMap();
        map.put("af_revenue", amount);
        map.put("af_currency", currencyCode);
        // With 4.99 and USD, AppsFlyer receives af_purchase with af_revenue 4.99 and af_currency
        // USD. The jsonStr extras go only to Facebook.
        sendAppsFlyerEvent(application, "af_purchase", map);
    }

    public static void setUserProperty(Context application, String property, String value) {
        if (TextUtils.isEmpty(property)) {
            return;
        }
        // ThinkingData gets the pair as a one-key JSON object through setUserProperties. Firebase
        // gets it through setFirebaseUserProperty even when ThinkingData is not started.
        if (thinkingDataStarted) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put(property, value);
                setUserProperties(application, jsonObject);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        setFirebaseUserProperty(property, value);
    }

    public static void setUserProperties(Context application, JSONObject properties) {
        if (thinkingDataStarted) {
            if (properties != null) {
                ThinkingTracker.userSet(properties);
            }
        }
    }

    /**
     * A null context returns early here even though setAddedProperties never reads it. The number
     * is forwarded to ThinkingTracker.userAdd inside a one-key JSON object.
     */
    public static void setAddedProperty(Context application, String property, Number value) {
        if (application == null || TextUtils.isEmpty(property) || value == null) {
            return;
        }
        if (thinkingDataStarted) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put(property, value);
                setAddedProperties(application, jsonObject);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void setAddedProperties(Context application, JSONObject properties) {
        if (thinkingDataStarted) {
            if (properties != null) {
                ThinkingTracker.userAdd(properties);
            }
        }
    }

    /**
     * Wraps the pair the same way as setUserProperty but sends it to ThinkingTracker.userSetOnce,
     * and nothing goes to Firebase.
     */
    public static void setOnceProperty(Context application, String property, String value) {
        if (!thinkingDataStarted || TextUtils.isEmpty(property)) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(property, value);
            setOnceProperties(application, jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setOnceProperties(Context application, JSONObject properties) {
        if (thinkingDataStarted) {
            if (properties != null) {
                ThinkingTracker.userSetOnce(properties);
            }
        }
    }

    /**
     * Facebook and Firebase receive the id even when activity is null. The Tools copy and
     * ThinkingData both need the activity and are skipped without it.
     */
    public static void setUserId(Activity activity, String id) {
        if (TextUtils.isEmpty(id)) {
            return;
        }
        if (Tools.canGetClass("com.facebook.FacebookSdk")) {
            AppEventsLogger.setUserID(id);
        }
        if (Tools.canGetClass("com.google.firebase.analytics.FirebaseAnalytics")) {
            if (FirebaseEventLogger.analytics != null) {
                FirebaseEventLogger.analytics.setUserId(id);
            }
        }
        if (activity == null) {
            return;
        }
        Tools.setUserId(activity, id);
        if (thinkingDataStarted) {
            ThinkingTracker.setUserId(activity, id);
        }
    }

    public static String getDeepLink() {
        return deepLinkUrl;
    }

    /**
     * Keys are event names given to sendEvent and sendFacebookEvent, and values are the extra
     * names logged to Facebook. setReflectMap stores the caller's map itself, and passing null
     * turns the extra logging off.
     */
    private static HashMap<String, String> eventNameMap;

    public static void setReflectMap(HashMap<String, String> reflectMap) {
        eventNameMap = reflectMap;
    }

    /**
     * Stays empty unless ThinkingData is started and a context is given.
     */
    public static String getUserDistinctId(Context application) {
        String distinctId = "";
        if (thinkingDataStarted) {
            if (application != null) {
                distinctId = ThinkingTracker.getUserDistinctId(application);
            }
        }
        return distinctId;
    }

    public static String getUserId(Activity activity) {
        return Tools.getUserId(activity);
    }

    /**
     * Malformed jsonStr throws from the JSONObject constructor, and the error is only printed.
     */
    public static void setTDPublicEventProperties(Context application, String jsonStr) {
        if (!thinkingDataStarted || TextUtils.isEmpty(jsonStr)) {
            return;
        }
        try {
            ThinkingTracker.setSuperProperties(application, new JSONObject(jsonStr));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void clearTDPublicEventProperty(Context application, String property) {
        if (!thinkingDataStarted || TextUtils.isEmpty(property)) {
            return;
        }
        if (application == null) {
            return;
        }
        ThinkingTracker.unsetSuperProperty(application, property);
    }

    public static void clearTDPublicEventProperties(Context application) {
        if (thinkingDataStarted) {
            ThinkingTracker.clearSuperProperties(application);
        }
    }

    public static void sendCloseSessionEvent() {
        // Nothing is sent below 2: with sessionTime 1 the call returns and the count is kept. With
        // 5 and ThinkingData started, sdk_close_session carries sdk_session_time 5 and the counter
        // drops to 0. If ThinkingData is not started, the counter is kept as it is.
        if (sessionTime < 2) {
            return;
        }
        if (!thinkingDataStarted) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("sdk_session_time", sessionTime);
            sessionTime = 0;
            ThinkingTracker.sendEvent("sdk_close_session", jsonObject.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void requestTagMessage(Activity activity, boolean debug, OnCallBackDelegate onCallBackDelegate) {
        // One request in flight at a time: the flag is set before sending and cleared by
        // resetTagRequested when the request ends, on success and on failure alike.
        if (tagRequested) {
            return;
        }
        tagRequested = true;
        String urlTag = Tools.getConfigUrl(activity, "url_tag");
        // When debug is set, the debug URL replaces the regular one; both come from
        // Tools.getConfigUrl.
        if (debug) {
            urlTag = Tools.getConfigUrl(activity, "url_tag_debug");
        }
        JSONObject jsonObject = new JSONObject();
        try {
            // taDistinctId is empty unless ThinkingData is started, and accountId is added only
            // when a user id is stored. If a put fails, the earlier fields stay and the request is
            // still sent.
            jsonObject.put("taDistinctId", getUserDistinctId(activity));
            jsonObject.put("afUserId", AppsFlyerLib.getInstance().getAppsFlyerUID(activity));
            if (!TextUtils.isEmpty(Tools.getUserId(activity))) {
                jsonObject.put("accountId", Tools.getUserId(activity));
            }
        } catch (Exception e) {
        }
        // The URL passes through NetWorkHelper.log1 before the POST, and the delegate is wrapped
        // in NetWorkCallbackAdapter.
        urlTag = NetWorkHelper.log1(urlTag);
        NetWorkHelper.makeHttpPostRequest(activity, urlTag, jsonObject, new NetWorkCallbackAdapter(onCallBackDelegate));
    }
}
