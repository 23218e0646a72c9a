package cn.thinkingdata.android;

import android.content.Context;

/**
 * Stand-in for ThinkingData's TDConfig (the SDK is served by no registry): the settings of one
 * app id, which ThinkingAnalyticsSDK.sharedInstance(config) starts an instance with.
 */
public class TDConfig {
    public enum ModeEnum {
        NORMAL, DEBUG
    }

    final String appId;
    final String serverUrl;
    ModeEnum mode = ModeEnum.NORMAL;

    private TDConfig(String appId, String serverUrl) {
        this.appId = appId;
        this.serverUrl = serverUrl;
    }

    public static TDConfig getInstance(Context context, String appId, String serverUrl) {
        return new TDConfig(appId, serverUrl);
    }

    public void setMode(ModeEnum mode) {
        this.mode = mode;
    }
}
