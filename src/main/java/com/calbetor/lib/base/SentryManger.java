/*
 * Starts Sentry crash reporting once until destroy is called. setSentryDsn must run before
 * initSentry, because the DSN is read inside the options callback during init. initSentry also
 * scans the app's native library directory for a file whose name contains "libsentry" and records
 * the result in sentryLibFound. destroy clears the guard and the DSN so a later initSentry runs
 * again.
 */
package com.calbetor.lib.base;

import android.content.Context;

import io.sentry.Sentry;
import io.sentry.android.core.SentryAndroid;
import io.sentry.android.core.SentryAndroidOptions;

import java.io.File;
import java.util.Map;

public class SentryManger {
    public static String DSN;
    /**
     * Stored by setSentryDsn but not used here: the release given to Sentry comes from
     * Tools.getPluginVersion.
     */
    public static String RELEASE = "";
    public static boolean sentryLibFound = false;
    private static boolean initialized;

    public  static void setSentryDsn(String dsn, String release) {
        DSN = dsn;
        RELEASE = release;
    }
    
    public static void setSentryTag(Map<String, String> tag) {
        if(tag == null)  return;
        for(String key : tag.keySet()) {
            // Each map entry becomes one tag, with its value passed as it is.
            Sentry.setTag(key,tag.get(key));
        }
    }

    public static void initSentry(Context context) {
        if(initialized) return;
        File file = new File(context.getApplicationInfo().nativeLibraryDir);
        if(file.isDirectory() && file.listFiles() != null) {
            for(int index = 0; index < file.listFiles().length; index++) {
                String fileName = file.listFiles()[index].getName();
                if(fileName.contains("libsentry")) {
                    sentryLibFound = true;
                    break;
                }
            }
        }
        // SentryAndroid.init calls configure with the options, and configure delegates to
        // applyOptions.
        SentryAndroid.init(context, new Sentry.OptionsConfiguration<SentryAndroidOptions>() {
            @Override
            public void configure(SentryAndroidOptions options) {
                applyOptions(options);
            }

            public void applyOptions(SentryAndroidOptions options) {
                options.setDsn(DSN);
                options.setRelease(Tools.getPluginVersion(context));
            }
        });

        initialized = true;
    }

    public static void destroy() {
        initialized = false;
        DSN = null;
    }
}
