/*
 * Stores the switch's state on the poster activity and has the activity update its mosaic size
 * controls.
 */
package androidx.base;

import android.widget.CompoundButton;

import com.jalrezo.llq.osc.ui.activity.ShareImageActivity;

/** The poster maker's "APP名称打码" switch. */
public class AppNameMosaicSwitchListener implements CompoundButton.OnCheckedChangeListener {
    public final ShareImageActivity shareImage;

    public AppNameMosaicSwitchListener(ShareImageActivity activity) {
        this.shareImage = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        // The flag is set before the update so that updateMosaicSizeVisibility reads the new
        // value.
        shareImage.mosaicApp = isChecked;
        shareImage.updateMosaicSizeVisibility();
    }
}
