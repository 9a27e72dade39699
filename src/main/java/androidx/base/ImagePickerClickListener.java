/*
 * Opens the system picker, limited to any image type, from the post editor.
 */
package androidx.base;

import android.content.Intent;
import android.view.View;

import com.jalrezo.llq.osc.ui.activity.PostCreateActivity;

/** The post editor's image box: picks an image from the gallery (the reply comes back as 1001). */
public class ImagePickerClickListener implements View.OnClickListener {
    public final PostCreateActivity activity;

    public ImagePickerClickListener(PostCreateActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        // 1001 is the request code that the activity's result handling must match to receive the
        // picked image.
        activity.startActivityForResult(intent, 1001);
    }
}
