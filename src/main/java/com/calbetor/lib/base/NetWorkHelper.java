/*
 * Sends HTTP requests asynchronously with OkHttp and reports each result to a NetWorkListener. All
 * three entry points first check the context, the URL and the network, then share one lazily
 * created static client. The main POST path runs on a new thread: it caches the advertising ID in
 * Tools, adds app and device fields to the params, and wraps the params string, run through the
 * native log transform, under "params". It can also pass the response through log1 before the
 * callback. The WithoutEncry variants send the given data, or a GET, unchanged.
 */
package com.calbetor.lib.base;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.text.TextUtils;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.IOException;
import java.net.Proxy;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class NetWorkHelper {
     static {
        // The static block loads the native "base" library the first time the class is used,
        // before nativeKey, log1 or log can be called.
        System.loadLibrary("base");
     }
    public static native String nativeKey();
    public static native String log1(String message);
    public static native String log(String message);

    final static MediaType jsonMediaType = MediaType.parse("application/json; charset=utf-8");
    /**
     * Whichever method runs first decides how this shared client is built. The encrypting POST
     * builds it with NO_PROXY, and the other two build a default client.
     */
    static OkHttpClient httpClient = null;

    public static void makeHttpPostRequest(final Context context, final String url, final JSONObject params, final NetWorkListener listener) {
        // Defaults encrypt to true, so the response body is passed through log1 before it reaches
        // the listener.
        makeHttpPostRequest(context, true, url, params, listener);
    }

    public static void makeHttpPostRequest(final Context context,final boolean encrypt, final String url, final JSONObject params, final NetWorkListener listener) {
        // These early failures call the listener synchronously on the caller's thread. Later
        // results arrive on OkHttp's callback threads instead.
        if (context == null || TextUtils.isEmpty(url)) {
            if (listener != null) {
                listener.onRequestFailed(-1, "unavailable params!");

            }
            return;
        }
        if (!Tools.isNetworkAvailable(context)) {
            if (listener != null) listener.onRequestFailed(-1, "no network!");
            return;
        }

        if (httpClient == null) {
            httpClient = new OkHttpClient().newBuilder().proxy(Proxy.NO_PROXY).build(); //实例化client
        }

        // A separate thread is needed because AdvertisingIdClient.getAdvertisingIdInfo blocks and
        // must not be called on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                //调用google获取函数获取
                if (TextUtils.isEmpty(Tools.advertisingId)) {
                    try {
                        AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
                        Tools.advertisingId = info == null ? null : info.getId();
                    } catch (Exception e) {
                    }
                }

                // The caller's params object is modified in place by the puts below. Only the
                // local variable is later replaced by the wrapper.
                JSONObject json = params;
                if(json == null)    json = new JSONObject();
                PackageInfo info = null;
                try {
                    info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                } catch (Exception e) {};

                try {
                    // The has() checks let a caller supply its own packageName, platform,
                    // _cloudApiVersion, uId and dId. idfa and mac are always overwritten, and
                    // versionName and versionCode are too whenever the package info was found.
                    if(!json.has("packageName"))    json.put("packageName", context.getPackageName());
                    if(!json.has("platform"))       json.put("platform", "android");
                    if(!json.has("_cloudApiVersion")) json.put("_cloudApiVersion", 3);
                    if(!json.has("uId"))            json.put("uId", Tools.getUserId(context));
                    if(!json.has("dId"))            json.put("dId", Tools.getDeviceId(context));

                    // org.json removes a key when put is given null, so with no advertising ID the
                    // idfa field is simply absent.
                    json.put("idfa", Tools.advertisingId);
                    json.put("mac", Tools.getMacAddress());
                    if(info != null) {
                        json.put("versionName", info.versionName);
                        json.put("versionCode", info.versionCode);
                    }
                } catch (Exception e) {

                }

                // 请求参数总是加密发送，encrypt 只决定是否解密响应
                try {
                    // For example, {"packageName":"p","platform":"android"} is sent as
                    // {"params":"<output of log>"}. If wrapping throws, json keeps the unwrapped
                    // object and that is sent instead.
                    JSONObject wrapped = new JSONObject();
                    wrapped.put("params", log(json.toString()));
                    json = wrapped;
                } catch (Exception e) {

                }
                //创建Request对象，设置一个url地址,设置请求方式。
                RequestBody body = RequestBody.create(jsonMediaType, json.toString());
                // The "v" header of 3 matches the default _cloudApiVersion added to the params.
                Request request = new Request
                        .Builder()
                        .addHeader("v", "3")
                        .url(url)
                        .post(body)
                        .build();

                //创建一个Call对象,参数就是Request请求对象
                Call call = httpClient.newCall(request);
                //请求加入调度，这里是异步请求，在onResponse方法回调
                call.enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {//请求失败执行的方法
                        if(listener != null) listener.onRequestFailed(-1, e.getMessage());
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {//请求成功执行的方法
                        // body().string() reads the body and closes it, so only the unsuccessful
                        // branch needs an explicit close.
                        if (response.isSuccessful()) {
                            String resp = response.body().string();
                            if(encrypt) {
                                // log1 is applied to the whole body string, and only when encrypt
                                // is true.
                                resp = NetWorkHelper.log1(resp);
                            }
                            //结果回调。
                            if(listener != null) listener.onRequestSuccess(resp);
                        } else {
                            response.close();
                            // The status code and message stay readable after close, so the
                            // listener still gets them.
                            if(listener != null) listener.onRequestFailed(response.code(), response.message());
                        }
                    }
                });
            }
        }).start();

    }

    /**
     * Posts data verbatim as the JSON body, on the caller's thread, with no added fields or native
     * transform. A null data is rejected here, whereas the encrypting path accepts null params.
     */
    public static void makeHttpPostRequestWithoutEncry(final Context context, final String url, final String data, final NetWorkListener listener) {
        if(context == null || TextUtils.isEmpty(url) || data == null) {
            if (listener != null) listener.onRequestFailed(-1, "unavailable params!");
            return;
        }

        if(!Tools.isNetworkAvailable(context)) {
            if (listener != null) listener.onRequestFailed(-1, "no network!");
            return;
        }

        if (httpClient == null) {
            // Unlike the encrypting path, this client is built without Proxy.NO_PROXY.
            httpClient = new OkHttpClient(); //实例化client
        }

        //创建Request对象，设置一个url地址,设置请求方式。
        RequestBody body = RequestBody.create(jsonMediaType, data);
        Request request = new Request
                .Builder()
                .url(url)
                .post(body)
                .build();

        //创建一个Call对象,参数就是Request请求对象
        Call call = httpClient.newCall(request);
        //请求加入调度，这里是异步请求，在onResponse方法回调
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {//请求失败执行的方法
                if(listener != null) listener.onRequestFailed(-1, e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {//请求成功执行的方法
                if (response.isSuccessful()) {
                    String resp = response.body().string();
                    if(listener != null) listener.onRequestSuccess(resp);
                } else {
                    response.close();
                    if(listener != null) listener.onRequestFailed(response.code(), response.message());
                }
            }
        });
    }

    /**
     * Same flow as the raw POST, but sends a bodyless GET and hands the response text to the
     * listener unchanged.
     */
    public static void makeHttpGetRequestWithoutEncry(final Context context, final String url, final NetWorkListener listener) {
        if(context == null || TextUtils.isEmpty(url)) {
            if (listener != null) listener.onRequestFailed(-1, "unavailable url!");
            return;
        }

        if(!Tools.isNetworkAvailable(context)) {
            if (listener != null) listener.onRequestFailed(-1, "no network!");
            return;
        }

        if (httpClient == null) {
            httpClient = new OkHttpClient(); //实例化client
        }

        //创建Request对象，设置一个url地址,设置请求方式。
        Request request = new Request
                .Builder()
                .url(url)
                .build();

        //创建一个Call对象,参数就是Request请求对象
        Call call = httpClient.newCall(request);
        //请求加入调度，这里是异步请求，在onResponse方法回调
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {//请求失败执行的方法
                if(listener != null) listener.onRequestFailed(-1, e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {//请求成功执行的方法
                if (response.isSuccessful()) {
                    String resp = response.body().string();
                    if(listener != null) listener.onRequestSuccess(resp);
                } else {
                    response.close();
                    if(listener != null) listener.onRequestFailed(response.code(), response.message());
                }
            }
        });
    }

    /**
     * Returns true only when both a non-empty host and a port other than -1 are found. For
     * example, host "proxy" with port "8080" gives true, while a missing port property becomes
     * "-1" and gives false.
     */
    private static boolean hasSetProxy(Context context) {
        String proxyHost, proxyPort;
        // From API 14 the proxy comes from the JVM system properties. Older releases ask
        // android.net.Proxy, whose getPort returns -1 when no proxy is set.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            proxyHost = System.getProperty("http.proxyHost");
            proxyPort = System.getProperty("http.proxyPort");
            int port = Integer.parseInt(proxyPort != null ? proxyPort : "-1");
            if (!TextUtils.isEmpty(proxyHost) && port != -1) {
                return  true;
            }
        } else {
            proxyHost = android.net.Proxy.getHost(context);
            proxyPort = String.valueOf(android.net.Proxy.getPort(context));
            int port = Integer.parseInt(proxyPort != null ? proxyPort : "-1");
            if (!TextUtils.isEmpty(proxyHost) && port != -1) {
                return  true;
            }
        }

        return false;
    }
}
