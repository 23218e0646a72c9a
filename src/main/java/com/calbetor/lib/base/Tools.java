/*
 * Static helpers that read device, package and manifest meta-data facts and mostly turn failures
 * into "", 0, null or false instead of exceptions. Meta-data lookups all go through getMetaData,
 * which feeds the plug-in version readers and getConfigUrl. The user id lives in the SP_USER
 * preferences file. advertisingId is shared state that a worker thread started by
 * requestAdvertisingId writes and its listener then reads.
 */
package com.calbetor.lib.base;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.provider.Settings;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.net.NetworkInterface;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Static helpers shared by the plug-in: device, app and plug-in information, settings from the
 * game's meta-data and the stored user id.
 */
public class Tools {
    /**
     * Starts as ""; requestAdvertisingId replaces it, with null when the lookup returns no info.
     */
    public static String advertisingId = "";

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no connectivity service or no active network, the result is false.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static String getUserId(Context context) {
        // Returns "" when no id is stored; setUserId saves only because it calls apply, since put
        // alone does not save.
        return new SharedPreferencesUtils(context, SharedPreferencesUtils.SP_USER).get("userId", "");
    }

    public static void setUserId(Context context, String userId) {
        new SharedPreferencesUtils(context, SharedPreferencesUtils.SP_USER).put("userId", userId).apply();
    }

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getMacAddress() {
        try {
            // Only the wlan0 interface is read; a missing interface, a missing address or any
            // exception gives "".
            NetworkInterface wlan = NetworkInterface.getByName("wlan0");
            byte[] address = wlan == null ? null : wlan.getHardwareAddress();
            if (address == null) return "";
            StringBuilder builder = new StringBuilder();
            for (byte b : address) {
                if (builder.length() > 0) builder.append(':');
                // Each byte becomes two uppercase hex digits even when negative, so bytes 0x0A and
                // 0xFF give "0A:FF".
                builder.append(String.format("%02X", b));
            }
            return builder.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The plug-in's version is declared once, as meta-data in the plug-in's own manifest.
     */
    public static String getPluginVersion(Context context) {
        Object version = getMetaData(context, "plugin_version");
        return version == null ? "" : String.valueOf(version);
    }

    public static int getPluginVersionCode(Context context) {
        Object code = getMetaData(context, "plugin_version_code");
        // Only an Integer value counts; a missing or non-integer value gives 0.
        return code instanceof Integer ? (Integer) code : 0;
    }

    public static String getGameVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        // "" only when the package lookup fails; a package with no versionName gives null.
        return info == null ? "" : info.versionName;
    }

    public static int getGameBuildCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            // Any lookup failure, such as a name not found, gives null, and the callers map that
            // to "" or 0.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean inProcess(Context context, String processName) {
        // On API 28 and up the process name comes straight from Application; older versions scan
        // the running processes for this pid, and give false if it is not listed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return processName != null && processName.equals(Application.getProcessName());
        }
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager == null ? null : manager.getRunningAppProcesses();
        if (processes == null) return false;
        for (ActivityManager.RunningAppProcessInfo info : processes) {
            if (info.pid == Process.myPid()) {
                return info.processName.equals(processName);
            }
        }
        return false;
    }

    public static boolean canGetClass(String className) {
        try {
            // Class.forName also initializes the class, and catching Throwable makes linkage
            // errors count as not found.
            Class.forName(className);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    public static Object getMetaData(Context context, String key) {
        try {
            // Without GET_META_DATA the returned metaData is null; a missing key or any failure
            // gives null.
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            return metaData == null ? null : metaData.get(key);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The URL the game set under key in its meta-data, "" when none. The tag URLs are stored
     * encoded; their callers decode them.
     */
    public static String getConfigUrl(Context context, String key) {
        Object url = getMetaData(context, key);
        return url == null ? "" : String.valueOf(url);
    }

    /**
     * Looks the advertising id up on a worker thread, since the lookup blocks. The listener gets
     * the id kept in advertisingId, unchanged when the lookup fails.
     */
    public static void requestAdvertisingId(final Context context, final OnCallBackListener listener) {
        // A new thread is started on each call, and the listener runs on that thread, not on the
        // main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
                    // An exception skips this assignment, so the previous value is passed on.
                    advertisingId = info == null ? null : info.getId();
                } catch (Exception e) {
                }
                if (listener != null) listener.onCallBack(advertisingId);
            }
        }).start();
    }

    public static String getSysCountry() {
        return Locale.getDefault().getCountry();
    }

    /**
     * Calendar days between the two times in the local time zone: 0 on the same day.
     */
    public static int getDataGapCount(long from, long to) {
        // Both times are moved to local midnight before subtracting. From 23:00 on one day to
        // 01:00 the next gives 24 h / 24 h = 1; rounding absorbs 23 h or 25 h daylight-saving
        // days, and an earlier to gives a negative count.
        return (int) Math.round((startOfDay(to) - startOfDay(from)) / (24 * 60 * 60 * 1000.0));
    }

    private static long startOfDay(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        // Clearing hour, minute, second and millisecond gives the local start of the same day.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }
}
