package androidx.base;

import android.widget.CompoundButton;

import com.jalrezo.llq.osc.ui.activity.ShareImageActivity;

/** The poster maker's "错位排版" switch. */
public class t11 implements CompoundButton.OnCheckedChangeListener {
    public final ShareImageActivity shareImage;

    public t11(ShareImageActivity activity) {
        this.shareImage = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        shareImage.textOffset = isChecked;
    }
}
