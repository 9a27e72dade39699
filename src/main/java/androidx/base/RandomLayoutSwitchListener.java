/*
 * Copies the switch state into the activity's randomVariation flag on every change. Nothing is
 * redrawn here, so the flag takes effect only when the activity next reads it.
 */
package androidx.base;

import android.widget.CompoundButton;

import com.jalrezo.llq.osc.ui.activity.ShareImageActivity;

/** The poster maker's "随机变化" switch. */
public class RandomLayoutSwitchListener implements CompoundButton.OnCheckedChangeListener {
    public final ShareImageActivity shareImage;

    public RandomLayoutSwitchListener(ShareImageActivity activity) {
        this.shareImage = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        shareImage.randomVariation = isChecked;
    }
}
