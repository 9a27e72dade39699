/*
 * Takes the image picker's result for the poster maker, decodes the whole picked image into a
 * Bitmap and selects it as the background.
 */
package androidx.base;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import com.jalrezo.llq.osc.ui.activity.ShareImageActivity;

import java.io.InputStream;

/** The poster maker's picked background image: becomes the custom background (bgIndex 10). */
public class BackgroundPickCallback implements ActivityResultCallback<ActivityResult> {
    public final ShareImageActivity shareImage;

    public BackgroundPickCallback(ShareImageActivity activity) {
        this.shareImage = activity;
    }

    @Override
    public void onActivityResult(ActivityResult result) {
        // Cancelled picks and results without a content uri are ignored.
        if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null || result.getData().getData() == null) {
            return;
        }
        try (InputStream in = shareImage.getContentResolver().openInputStream(result.getData().getData())) {
            Bitmap picked = BitmapFactory.decodeStream(in);
            // Content that does not decode as an image leaves the current background unchanged.
            if (picked == null) return;
            shareImage.customBackground = picked;
            shareImage.customBgImage.setImageBitmap(picked);
            // bgIndex is set before updateBackgroundSelection, so the update marks this custom
            // choice.
            shareImage.bgIndex = 10;
            shareImage.updateBackgroundSelection();
        } catch (Exception e) {
            // Read failures go to ErrorLogger with a message prefix and the activity name, and the
            // views stay unchanged.
            ErrorLogger.log(e, new StringBuilder("背景图片读取失败: "), "ShareImageActivity");
        }
    }
}
