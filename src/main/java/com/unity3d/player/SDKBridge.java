/*
 * Static bridge that lets the Unity side start the ad controller and drive analytics. init stores
 * the activity in a shared static field that most analytics calls pass along, so calls made before
 * init pass a null activity. JSON property strings are parsed here before they are forwarded,
 * while sendEvent passes its property string through unparsed.
 */
package com.unity3d.player;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.adControler.AdControler;
import com.plugin.analytics.AnalyticsControl;

import org.json.JSONException;
import org.json.JSONObject;

public class SDKBridge {
    /**
     * Set only by init and read by every analytics call that takes an activity.
     */
    private static Activity mActivity;
    public static void init(Activity activity){
        Log.i("devuser", "MainActivity>>>onCreate: =初始化111111111111111111111=");
        mActivity = activity;
        AdControler.start();
    }

    /**
     * The id is applied only when no user id is stored yet for this activity. When one is
     * already stored, the call does nothing.
     */
    public static void setAccount(String id){
        Log.i("传输过来的id是",id);
        // TextUtils.isEmpty treats both null and "" as no stored id, so either one lets the new id
        // through.
        if (TextUtils.isEmpty(AnalyticsControl.getUserId(mActivity))){
            AnalyticsControl.setUserId(mActivity,id);
        }
    }

    public static void setUserProperty(String name,String value){
        AnalyticsControl.setUserProperty(mActivity,name,value);
    }

    public static void setUserProperties(String properties){
        // If the string is not valid JSON, the exception is only printed, and null is forwarded in
        // place of the object.
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(properties);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AnalyticsControl.setUserProperties(mActivity,jsonObject);
    }

    public static void setOnceProperty(String name,String value){
        AnalyticsControl.setOnceProperty(mActivity,name,value);
    }

    public static void setOnceProperties(String properties){
        Log.i("传输过来的数值是",properties);
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(properties);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // String.valueOf logs the text "null" when parsing failed, which shows whether a real
        // object is being forwarded.
        Log.i("转换后",String.valueOf(jsonObject));
        AnalyticsControl.setOnceProperties(mActivity,jsonObject);
    }

    public static void sendEvent(String name, String properties){
        Log.i("传输过来的名字是",name);
        Log.i("传输过来的数值是",properties);
        // The properties string is passed on as raw text, unlike the property setters above, which
        // parse it into a JSONObject first.
        AnalyticsControl.sendEvent(name, properties);
    }

    public static void sendAppsFlyerEvent(String eventName){
        Log.i("AppsFlyer事件打点传输过来的名字是",eventName);
        // The third argument is passed as null, so only the event name is supplied.
        AnalyticsControl.sendAppsFlyerEvent(mActivity,eventName,null);
    }

    public static void sendFirebaseEvent(String eventName){
        Log.i("Firebase事件打点传输过来的名字是",eventName);
        // The second argument is null, so only the event name is sent.
        AnalyticsControl.sendFirebaseEvent(eventName,null);
    }

    public static void sendPurchaseEvent(double purchaseRevenue, String goodsId, String goodsName){
        // Revenue and goods identifiers are forwarded unchanged together with the stored activity.
        AnalyticsControl.sendPurchaseEvent(mActivity,purchaseRevenue, goodsId, goodsName);
    }



}
