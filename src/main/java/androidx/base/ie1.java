package androidx.base;

import android.view.View;

import com.jalrezo.llq.osc.ui.activity.ShareImageActivity;

/** The poster maker's "generate", ignored while a generation runs. */
public class ie1 implements View.OnClickListener {
    public final ShareImageActivity shareImage;

    public ie1(ShareImageActivity activity) {
        this.shareImage = activity;
    }

    @Override
    public void onClick(View v) {
        if (!shareImage.generating) ShareImageActivity.startGenerate(shareImage);
    }
}
