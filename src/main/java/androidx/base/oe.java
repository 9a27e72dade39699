package androidx.base;

import com.jalrezo.llq.osc.ui.activity.ShareImageActivity;

/** The poster maker's busy state while the posters are made. */
public class oe implements Runnable {
    public final ShareImageActivity shareImage;

    public oe(ShareImageActivity activity) {
        this.shareImage = activity;
    }

    @Override
    public void run() {
        shareImage.generating = true;
        shareImage.generateButton.setText("生成中...");
        shareImage.generateButton.setEnabled(false);
    }
}
