package androidx.base;

import android.content.Intent;
import android.view.View;

import com.jalrezo.llq.osc.ui.activity.ShareImageActivity;

/** The poster maker's custom background: picks an image from the gallery (the result goes to yg0). */
public class je1 implements View.OnClickListener {
    public final ShareImageActivity shareImage;

    public je1(ShareImageActivity activity) {
        this.shareImage = activity;
    }

    @Override
    public void onClick(View v) {
        shareImage.activityLauncher.launch(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"));
    }
}
