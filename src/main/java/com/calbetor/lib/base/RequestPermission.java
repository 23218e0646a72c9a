/*
 * Collects runtime permissions in a static, deduplicated list and requests the still-missing ones
 * from an Activity in one system call under requestCode. grantPermission checks a single
 * permission. Before Android M, requestPermission does nothing and grantPermission reports every
 * permission as granted.
 */
package com.calbetor.lib.base;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Iterator;

public class RequestPermission {
    /**
     * Passed to requestPermissions, so the Activity's result callback receives this same value.
     * Change it before requesting if 123 clashes with another request code.
     */
    public static int requestCode = 123;
    private static ArrayList<String> permissions = new ArrayList<>();
    public static void addRequestPermission(String permission) {
        if(TextUtils.isEmpty(permission)) return;
        if(!permissions.contains(permission)) {
            permissions.add(permission);
        }
    }

    public static void requestPermission(Activity context) {
        if(context == null) return;
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)    return;
        if (permissions.size() == 0) {
            return;
        }

        // Granted entries are removed from the shared list for good, while denied ones stay and
        // are asked for again on the next call. For example, with [CAMERA, LOCATION] and CAMERA
        // already granted, only LOCATION is requested.
        Iterator<String> iterator = permissions.iterator();
        while (iterator.hasNext()) {
            String permission = iterator.next();
            int res = ContextCompat.checkSelfPermission(context, permission);
            if (res == PackageManager.PERMISSION_GRANTED) {
                iterator.remove();
            }
        }

        if (permissions.size() == 0) {
            return;
        }

        String[] requests = new String[permissions.size()];
        for(int i = 0; i < permissions.size(); i++) {
            requests[i] = permissions.get(i);
        }
        ActivityCompat.requestPermissions(context, requests, requestCode);
    }

    public static boolean grantPermission(Activity context, String permission) {
        // This check comes before the empty check, so before M even an empty permission name
        // returns true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // 以前的系统默认有权限
            return true;
        }
        // 否则判断是否已经授予该权限
        if(TextUtils.isEmpty(permission)) return false;
        int res = ContextCompat.checkSelfPermission(context, permission);
        return res == PackageManager.PERMISSION_GRANTED;
    }
}
