/*
 * Shows a full-screen native ad that comes from a static callback, which setAdCallback must supply
 * before launch. onCreate binds the layout views, fills them from the NativeAd, attaches click
 * tracking to the ad container and plays an entry animation on the container's parent. A Timer
 * counts remainingSeconds down and then swaps the countdown for the close image. The close button
 * finishes the activity only after that swap. The back key is consumed and the system bars are
 * hidden again whenever focus returns. Leaving through the button or a final onDestroy calls
 * callback.aD() and drops the static reference.
 */
package com.pl.ads.view;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.facebook.internal.dn;
import com.facebook.internal.plugin.R;
import com.squareup.picasso.Picasso;

import java.util.Timer;
import java.util.TimerTask;

import net.pubnative.lite.sdk.models.NativeAd;

public class FullPubNativeActivity extends Activity {

    /**
     * Static, so setAdCallback must run before this activity starts. onCreate finishes at once
     * when it is null, and the close button or a final onDestroy clears it.
     */
    private static dn callback;
    /**
     * Its parent receives the entry animation, and the container itself is what NativeAd tracking
     * watches.
     */
    private ViewGroup adContainer;
    private ImageView iconView;
    private ImageView bannerView;
    private TextView titleView;
    private TextView descriptionView;
    private FrameLayout choicesLayout;
    private Button ctaButton;
    private RatingBar ratingBar;
    private FrameLayout timeLayout;
    private TextView closeTimeView;
    private ImageView closeImage;
    /**
     * With 3, the close image appears about three seconds after onCreate. A value of 0 or less
     * skips the timer and shows the close image at once.
     */
    private int remainingSeconds = 3; // 设置倒计时时间为3秒

    public static void setAdCallback(dn adCallback) {
        callback = adCallback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideSystemUi();
        // Portrait is requested on every API level except 26 (O). On 26 the orientation is
        // whatever the manifest or system gives.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        if (callback == null) {
            finish();
            if (callback != null) {
                callback.aD();
            }
            callback = null;
            return;
        }
        NativeAd ad = callback.a();
        // The layout is inflated only once a callback exists, so the early-return path above
        // finishes without any content view.
        setContentView(R.layout.native_pubnative);
        adContainer = findViewById(R.id.ad_container);
        iconView = findViewById(R.id.ad_icon);
        bannerView = findViewById(R.id.ad_banner);
        titleView = findViewById(R.id.ad_title);
        descriptionView = findViewById(R.id.ad_description);
        choicesLayout = findViewById(R.id.ad_choices);
        ctaButton = findViewById(R.id.ad_call_to_action);
        ratingBar = findViewById(R.id.ad_rating);
        timeLayout = findViewById(R.id.timeLayout);
        closeTimeView = findViewById(R.id.closeTime);
        closeImage = findViewById(R.id.closeImage);

        // A layout without timeLayout gets no countdown, and the close button then works at once
        // because its check treats a null timeLayout as finished.
        if (timeLayout != null) {
            if (remainingSeconds > 0) {
                timeLayout.setVisibility(View.VISIBLE);
                closeImage.setVisibility(View.GONE);
                closeTimeView.setText("" + remainingSeconds);

                // 创建定时器，每秒更新一次
                Timer timer = new Timer();
                // Trace with 3: the tick at 1 s leaves 2 and shows "2", and the tick at 2 s shows
                // "1". The tick at 3 s reaches 0, hides timeLayout, shows closeImage and cancels
                // the timer. The decrement runs on the Timer thread, while view changes are posted
                // to the UI thread because Android views may only be touched there.
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        remainingSeconds--; // 倒计时减少一秒

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (remainingSeconds <= 0) {
                                    // 倒计时结束，隐藏定时器布局并显示关闭图标
                                    timeLayout.setVisibility(View.GONE);
                                    closeImage.setVisibility(View.VISIBLE);
                                    timer.cancel();
                                } else {
                                    // 更新文本显示
                                    closeTimeView.setText("" + remainingSeconds);
                                }
                            }
                        });
                    }
                }, 1000, 1000); // 首次延迟1秒，之后每隔1秒执行一次
            } else {
                timeLayout.setVisibility(View.GONE);
                closeImage.setVisibility(View.VISIBLE);
            }
        }

        findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps are ignored while the countdown is visible. The back key is consumed as
                // well, so this button is the only way a user can leave.
                if (timeLayout == null || timeLayout.getVisibility() != View.VISIBLE) {
                    finish();
                    if (callback != null) {
                        callback.aD();
                    }
                    // Clearing the field here makes onDestroy skip a second aD() call.
                    callback = null;
                }
            }
        });
        titleView.setText(ad.getTitle());
        descriptionView.setText(ad.getDescription());
        // getContentInfo builds a view for this activity, and that view is added into the
        // ad_choices frame.
        choicesLayout.addView(ad.getContentInfo(this));
        ctaButton.setText(ad.getCallToActionText());
        ratingBar.setRating(ad.getRating());
        Picasso.get().load(ad.getBannerUrl()).into(bannerView);
        Picasso.get().load(ad.getIconUrl()).into(iconView);
        // Impressions are ignored here, and only clicks are forwarded to the callback.
        ad.startTracking(adContainer, new NativeAd.Listener() {
            public void onAdImpression(NativeAd nativeAd, View view) {

            }

            public void onAdClick(NativeAd nativeAd, View view) {
                callback.onAdClick();
            }
        });
        // 加载进入动画
        Animation enterAnimation = AnimationUtils.loadAnimation(this, R.anim.ad_open_view);
        // 设置动画监听器
        enterAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // 动画开始时调用
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // 动画重复时调用
            }
        });
        // Animating the parent moves the whole ad layout, close controls included, as one unit.
        ViewGroup root = (ViewGroup) adContainer.getParent();
        // 将动画应用到根视图
        root.startAnimation(enterAnimation);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true stops the system from finishing the activity on a back press. Every other
        // key keeps its default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * In sticky immersive mode a swipe shows the bars briefly and then hides them again. The
     * layout flags draw content under the bar areas, so the content does not shift when the bars
     * appear.
     */
    private void hideSystemUi() {
        // 设置全屏相关配置
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        );
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // 在页面获得焦点时，再次隐藏状态栏和底部导航栏
        if (hasFocus) {
            hideSystemUi();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Reached when the activity is destroyed without the close button. A recreation, such as
        // a rotation, keeps the callback for the new instance.
        if (callback != null && !isChangingConfigurations()) {
            callback.aD();
            callback = null;
        }
    }
}
