package cn.thinkingdata.android;

import android.content.Context;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for ThinkingData's ThinkingAnalyticsSDK (served by no registry): one instance per app
 * id. Each call builds its record as the SDK would (an event or a user operation, its properties
 * with the public properties merged into events, the distinct id, the account id and the time) and
 * writes it to the log under the tag "ThinkingAnalyticsSDK". Sending to a server is not rebuilt.
 */
public class ThinkingAnalyticsSDK {
    private static final Map<String, ThinkingAnalyticsSDK> instances = new HashMap<>();

    private final TDConfig config;
    private final String distinctId = UUID.randomUUID().toString();
    private String accountId;
    private final JSONObject superProperties = new JSONObject();

    private ThinkingAnalyticsSDK(TDConfig config) {
        this.config = config;
    }

    public static synchronized ThinkingAnalyticsSDK sharedInstance(TDConfig config) {
        ThinkingAnalyticsSDK instance = instances.get(config.appId);
        if (instance == null) {
            instance = new ThinkingAnalyticsSDK(config);
            instances.put(config.appId, instance);
        }
        return instance;
    }

    public static ThinkingAnalyticsSDK sharedInstance(Context context, String appId, String serverUrl) {
        return sharedInstance(TDConfig.getInstance(context, appId, serverUrl));
    }

    /**
     * The instance started for appId, null when none was.
     */
    public static synchronized ThinkingAnalyticsSDK sharedInstance(Context context, String appId) {
        return instances.get(appId);
    }

    /**
     * Every record is written to the log already; there is nothing more to turn on.
     */
    public static void enableTrackLog(boolean enable) {
    }

    public void login(String accountId) {
        this.accountId = accountId;
    }

    public String getDistinctId() {
        return distinctId;
    }

    public synchronized void track(String eventName, JSONObject properties) {
        JSONObject merged = new JSONObject();
        copy(superProperties, merged);
        copy(properties, merged);
        record("track", eventName, merged);
    }

    public void user_set(JSONObject properties) {
        record("user_set", null, properties);
    }

    public void user_add(JSONObject properties) {
        record("user_add", null, properties);
    }

    public void user_setOnce(JSONObject properties) {
        record("user_setOnce", null, properties);
    }

    public synchronized void setSuperProperties(JSONObject properties) {
        copy(properties, superProperties);
    }

    public synchronized void unsetSuperProperty(String key) {
        superProperties.remove(key);
    }

    public synchronized void clearSuperProperties() {
        Iterator<String> keys = superProperties.keys();
        while (keys.hasNext()) {
            keys.next();
            keys.remove();
        }
    }

    /** Copies every property, with dates written as the SDK writes them. */
    private static void copy(JSONObject from, JSONObject to) {
        if (from == null) return;
        Iterator<String> keys = from.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = from.opt(key);
            try {
                to.put(key, value instanceof Date ? format((Date) value) : value);
            } catch (JSONException e) {
                // a value JSON refuses is left out
            }
        }
    }

    private void record(String type, String eventName, JSONObject properties) {
        JSONObject record = new JSONObject();
        JSONObject values = new JSONObject();
        copy(properties, values);
        try {
            record.put("#type", type);
            if (eventName != null) record.put("#event_name", eventName);
            record.put("#distinct_id", distinctId);
            if (accountId != null) record.put("#account_id", accountId);
            record.put("#time", format(new Date()));
            record.put("#app_id", config.appId);
            record.put("properties", values);
        } catch (JSONException e) {
            // the record keeps what was put before the failure
        }
        Log.i("ThinkingAnalyticsSDK", record.toString());
    }

    private static String format(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(date);
    }
}
