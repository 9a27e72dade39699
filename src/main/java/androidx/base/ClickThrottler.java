package androidx.base;

import android.view.View;

/** Ignores a view's clicks for a moment after one, against double taps. */
public class ClickThrottler {
    public static void throttle(View v) {
        v.setClickable(false);
        v.postDelayed(() -> v.setClickable(true), 500);
    }
}
