/*
 * Wraps one named, app-private SharedPreferences file with chainable typed put and get calls.
 * Writes go to a single Editor kept for the object's lifetime and are not persisted until apply.
 * Reads go straight to the preferences, so they do not see pending puts. An empty or null key
 * makes put do nothing and get return the default. The SP_ constants are file names to pass to the
 * constructor.
 */
package com.calbetor.lib.base;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.Map;

public class SharedPreferencesUtils {
    public static final String SP_ANALYSIS = "analysis";
    public static final String SP_AD = "w";
    public static final String SP_USER = "user";
    public static final String SP_BASE_DATA = "app_data";
    public static final String SP_SQL = "sql";
    public static final String SP_POLICY = "Policy";
    private SharedPreferences preferences;
    /**
     * Stays null until the first write, then the same editor is reused after apply. Later puts
     * build up on it and need another apply.
     */
    private SharedPreferences.Editor editor = null;

    /**
     * 构造
     * @param context
     * @param filename 文件名
     */
    public SharedPreferencesUtils(Context context, String filename) {
        preferences = context.getSharedPreferences(filename, Context.MODE_PRIVATE);
    }

    /**
     * SharedPreferences 的put方法 专用于存储数据 key 存储时用的key
     * @param key
     * @param value
     */
    public SharedPreferencesUtils put(String key, String value) {
        // An empty key skips the write but still returns this, so a chain keeps going silently.
        if (!TextUtils.isEmpty(key)) {
            getEditor().putString(key, value);
        }
        return this;
    }

    public SharedPreferencesUtils put(String key, int value) {
        if (!TextUtils.isEmpty(key)) {
            getEditor().putInt(key, value);
        }
        return this;
    }

    public SharedPreferencesUtils put(String key, boolean value) {
        if (!TextUtils.isEmpty(key)) {
            getEditor().putBoolean(key, value);
        }
        return this;
    }

    public SharedPreferencesUtils put(String key, float value) {
        if (!TextUtils.isEmpty(key)) {
            getEditor().putFloat(key, value);
        }
        return this;
    }

    public SharedPreferencesUtils put(String key, long value) {
        if (!TextUtils.isEmpty(key)) {
            getEditor().putLong(key, value);
        }
        return this;
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk in the background, with
     * no result reported.
     */
    public SharedPreferencesUtils apply(){
        getEditor().apply();
        return this;
    }

    public String get(String key, String defValue) {
        if (!TextUtils.isEmpty(key)) {
            return preferences.getString(key, defValue);
        }
        return defValue;
    }

    /**
     * If the key holds a value of another type, SharedPreferences throws ClassCastException
     * instead of returning the default.
     */
    public int get(String key, int defValue) {
        if (!TextUtils.isEmpty(key)) {
            return preferences.getInt(key, defValue);
        }
        return defValue;
    }

    public boolean get(String key, boolean defValue) {
        if (!TextUtils.isEmpty(key)) {
            return preferences.getBoolean(key, defValue);
        }
        return defValue;
    }

    public long get(String key, long defValue) {
        if (!TextUtils.isEmpty(key)) {
            return preferences.getLong(key, defValue);
        }
        return defValue;
    }

    public float get(String key, float defValue) {
        if (!TextUtils.isEmpty(key)) {
            return preferences.getFloat(key, defValue);
        }
        return defValue;
    }

    /**
     * Takes effect only on apply. Android then runs the clear before this editor's puts whatever
     * the call order, so clear().put("a", 1).apply() keeps "a".
     */
    public SharedPreferencesUtils clear(){
        getEditor().clear();
        return this;
    }

    public SharedPreferencesUtils remove(String key){
        // Unlike put, remove does not check for an empty key before passing it to the editor.
        getEditor().remove(key);
        return this;
    }

    /**
     * Reflects only applied data, so a key that was put but not yet applied reports false.
     */
    public boolean contains(String key) {
        return preferences.contains(key);
    }

    /**
     * 获取所有键值对
     *
     * @return Map对象
     */
    public Map<String, ?> getAll() {
        return preferences.getAll();
    }

    private SharedPreferences.Editor getEditor() {
        if (editor == null) {
            editor = preferences.edit();
        }
        return editor;
    }
}
