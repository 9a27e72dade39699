package androidx.base;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.jalrezo.llq.osc.ui.activity.ShareImageActivity;

/** The poster maker's "download all": asks for storage first on Android 9 and earlier (code 1002). */
public class ke1 implements View.OnClickListener {
    public final ShareImageActivity shareImage;

    public ke1(ShareImageActivity activity) {
        this.shareImage = activity;
    }

    @Override
    public void onClick(View v) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P && ContextCompat.checkSelfPermission(shareImage,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(shareImage, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1002);
        } else {
            shareImage.saveBitmapsToGallery();
        }
    }
}
