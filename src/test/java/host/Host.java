package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;

import com.calbetor.lib.base.SentryManger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The host's part for the tests: the settings a game's manifest carries and what Android sets
 * for an installed app; and the records the ThinkingData stand-in logs.
 */
public class Host {
    public static Application app() {
        Application app = RuntimeEnvironment.getApplication();
        // Gives nativeLibraryDir a path under dataDir, as an installed app has one, so code that
        // reads it gets a value.
        app.getApplicationInfo().nativeLibraryDir = app.getApplicationInfo().dataDir + "/lib";
        Bundle meta = metaData();
        meta.putString("AppsFlyerLib_key", "test-key");
        meta.putString("com.facebook.sdk.ApplicationId", "1234567890");
        meta.putString("com.facebook.sdk.ClientToken", "test-token");
        meta.putString("url_td", "http://127.0.0.1:9/td");
        SentryManger.setSentryDsn("", "test");
        return app;
    }

    public static Bundle metaData() {
        Application app = RuntimeEnvironment.getApplication();
        // Returns the package manager's own meta-data Bundle, so a putString here is seen by code
        // that reads the app's meta-data afterwards.
        return shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
    }

    /** The ThinkingData records of this type (and event name, when given) logged so far. */
    public static List<JSONObject> records(String type, String event) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ThinkingAnalyticsSDK")) {
            // Every line under this tag must be a JSON object; any other line makes this throw.
            JSONObject record = new JSONObject(item.msg);
            // A record without #type throws. A null event matches every record of the type.
            if (record.getString("#type").equals(type) && (event == null || event.equals(record.optString("#event_name")))) {
                found.add(record);
            }
        }
        return found;
    }

    /** Waits up to 5 s for count such records, then returns the last one, null when none came. */
    public static JSONObject await(String type, String event, int count) throws Exception {
        // 100 tries of 50 ms bound the wait at 5 s.
        for (int i = 0; i < 100 && records(type, event).size() < count; i++) {
            Thread.sleep(50);
        }
        List<JSONObject> found = records(type, event);
        // May return a record even when fewer than count came, so callers that need the count
        // check it themselves.
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }
}
