package net.pubnative.lite.sdk.models;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the ad network's native ad model (not served): a plain holder of the fields that
 * FullPubNativeActivity reads. startTracking reports an impression and passes clicks on the
 * container to the listener. getContentInfo gives a small grey square in place of the network's
 * info icon.
 */
public class NativeAd {
    public interface Listener {
        void onAdImpression(NativeAd nativeAd, View view);

        void onAdClick(NativeAd nativeAd, View view);
    }

    private final String title;
    private final String description;
    private final String callToActionText;
    private final float rating;
    private final String bannerUrl;
    private final String iconUrl;

    public NativeAd(String title, String description, String callToActionText, float rating, String bannerUrl, String iconUrl) {
        this.title = title;
        this.description = description;
        this.callToActionText = callToActionText;
        this.rating = rating;
        this.bannerUrl = bannerUrl;
        this.iconUrl = iconUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getCallToActionText() {
        return callToActionText;
    }

    public float getRating() {
        return rating;
    }

    public String getBannerUrl() {
        return bannerUrl;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public View getContentInfo(Context context) {
        View info = new View(context);
        int size = Math.round(16 * context.getResources().getDisplayMetrics().density);
        info.setLayoutParams(new ViewGroup.LayoutParams(size, size));
        info.setBackgroundColor(0xFF9E9E9E);
        return info;
    }

    public void startTracking(View container, final Listener listener) {
        listener.onAdImpression(this, container);
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onAdClick(NativeAd.this, view);
            }
        });
    }
}
