/*
 * Copies the switch state into the activity's textOffset flag on every change. The poster is not
 * redrawn here, so the flag matters only when the activity next reads it.
 */
package androidx.base;

import android.widget.CompoundButton;

import com.jalrezo.llq.osc.ui.activity.ShareImageActivity;

/** The poster maker's "错位排版" switch. */
public class StaggerSwitchListener implements CompoundButton.OnCheckedChangeListener {
    public final ShareImageActivity shareImage;

    public StaggerSwitchListener(ShareImageActivity activity) {
        this.shareImage = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        shareImage.textOffset = isChecked;
    }
}
