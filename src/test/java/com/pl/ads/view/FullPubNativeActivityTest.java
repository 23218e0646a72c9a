/*
 * Tests the full-screen native ad activity. It draws the ad from the callback's a(), counts down
 * before it can be closed, consumes the back key, and reports a click and then a close to the
 * callback. A second test checks that it finishes at once when no callback is set.
 */
package com.pl.ads.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import com.facebook.internal.dn;
import com.facebook.internal.plugin.R;
import com.squareup.picasso.PicassoProvider;

import java.util.ArrayList;
import java.util.List;

import net.pubnative.lite.sdk.models.NativeAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FullPubNativeActivityTest {
    /**
     * Records the order in which the callback is invoked.
     */
    private final List<String> calls = new ArrayList<>();

    private String text(FullPubNativeActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheAdCountsDownThenClosesOnTheCloseButtonOnly() throws Exception {
        Robolectric.setupContentProvider(PicassoProvider.class);
        final NativeAd ad = new NativeAd("Space Miner", "Dig asteroids.", "Install", 4.5f, null, null);
        FullPubNativeActivity.setAdCallback(new dn() {
            public NativeAd a() { return ad; }
            public void aD() { calls.add("aD"); }
            public void onAdClick() { calls.add("click"); }
        });
        // Only create runs here; the countdown's first text, "3", is read directly, and later
        // changes are caught by the watcher.
        ActivityController<FullPubNativeActivity> controller = Robolectric.buildActivity(FullPubNativeActivity.class).create();
        FullPubNativeActivity activity = controller.get();
        final List<String> countdown = new ArrayList<>();
        countdown.add(text(activity, R.id.closeTime));
        ((TextView) activity.findViewById(R.id.closeTime)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            public void afterTextChanged(Editable s) { countdown.add(s.toString()); }
        });
        // A close click before the countdown ends does not finish the activity.
        activity.findViewById(R.id.close_btn).performClick();
        assertFalse(activity.isFinishing());
        // The countdown's Timer starts in onCreate and runs on wall time, so it is followed at once.
        View closeImage = activity.findViewById(R.id.closeImage);
        // Up to 300 waits of 20 ms, about six seconds, each running main-looper work so countdown
        // updates reach the views.
        for (int i = 0; i < 300 && closeImage.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // After "3", "2" and "1", the time layout is hidden, and the close image is visible.
        assertEquals("[3, 2, 1]", countdown.toString());
        assertEquals(View.GONE, activity.findViewById(R.id.timeLayout).getVisibility());
        // Making the activity visible lays out its views, so the size checks below see nonzero
        // widths and heights.
        controller.start().resume().visible();
        assertEquals("Space Miner", text(activity, R.id.ad_title));
        assertEquals("Dig asteroids.", text(activity, R.id.ad_description));
        assertEquals("Install", text(activity, R.id.ad_call_to_action));
        assertEquals(4.5f, ((RatingBar) activity.findViewById(R.id.ad_rating)).getRating(), 0);
        for (int id : new int[] {R.id.ad_title, R.id.ad_description, R.id.ad_rating, R.id.ad_call_to_action}) {
            View view = activity.findViewById(id);
            assertTrue(view.getWidth() > 0 && view.getHeight() > 0);
        }

        // The back key is reported as handled, but the activity stays open.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(activity.isFinishing());

        activity.findViewById(R.id.ad_container).performClick();
        activity.findViewById(R.id.close_btn).performClick();
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        // The ad click is reported first, then aD on close.
        assertEquals("[click, aD]", calls.toString());
    }

    @Test
    public void finishesAtOnceWithoutACallback() {
        FullPubNativeActivity.setAdCallback(null);
        // With a null callback, the activity finishes during create.
        assertTrue(Robolectric.buildActivity(FullPubNativeActivity.class).create().get().isFinishing());
    }
}
