/*
 * Reads and writes whole text files through the native NetWorkHelper transforms. A write passes
 * the data through log and saves the result as UTF-8, and a read passes non-empty content back
 * through log1. The Cfg methods simply delegate to these two.
 */
package com.calbetor.lib.base;

import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class FileHelper {
    public static String readCfgFile(String path) {
        return readFile(path);
    }

    public static boolean saveCfgFile(String path, String data) {
        return writeFile(path, data);
    }

    public static String readFile(String path) {
        try {
            File file = new File(path);
            // A missing file is created empty first, so the first read of a new path returns an
            // empty string rather than failing.
            if (!file.exists()) {
                file.createNewFile();
            }
            byte[] buffer;
            try (FileInputStream fis = new FileInputStream(file)) {
                // The buffer is sized from available(), which for a local file is its length, and
                // a single read fills it.
                int length = fis.available();
                buffer = new byte[length];
                fis.read(buffer);
            }
            String cacheMsg = new String(buffer);
            // Empty content is returned as it is, without the native call.
            if (!TextUtils.isEmpty(cacheMsg)) {
                cacheMsg = NetWorkHelper.log1(cacheMsg);
            }
            return cacheMsg;
        } catch (Exception e) {
        }
        // Any exception, including one from creating the file or from log1, ends here and gives
        // null.
        return null;
    }

    public static boolean writeFile(String path, String data) {
        try {
            data = NetWorkHelper.log(data);
            try (FileOutputStream out = new FileOutputStream(path)) {
                out.write(data.getBytes("utf-8"));
            }
            return true;
        } catch (Exception e) {
        }
        return false;
    }
}
