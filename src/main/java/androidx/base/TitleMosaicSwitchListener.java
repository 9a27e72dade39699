package androidx.base;

import android.widget.CompoundButton;

import com.jalrezo.llq.osc.ui.activity.ShareImageActivity;

/** The poster maker's "标题打码" switch. */
public class TitleMosaicSwitchListener implements CompoundButton.OnCheckedChangeListener {
    public final ShareImageActivity shareImage;

    public TitleMosaicSwitchListener(ShareImageActivity activity) {
        this.shareImage = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        shareImage.mosaicTitle = isChecked;
        shareImage.updateMosaicSizeVisibility();
    }
}
