package androidx.base;

import android.view.View;

import com.jalrezo.llq.osc.ui.activity.ShareImageActivity;

/** The poster maker's "close preview". */
public class he1 implements View.OnClickListener {
    public final ShareImageActivity shareImage;

    public he1(ShareImageActivity activity) {
        this.shareImage = activity;
    }

    @Override
    public void onClick(View v) {
        shareImage.previewContainer.setVisibility(View.GONE);
    }
}
