/*
 * Routes a click, chosen by constructor, either to the poster maker's save-all action or to a
 * delete key for the chat input. The poster case checks storage permission only where the platform
 * requires it. The chat case sends a delete key press to the input field, so the field's own key
 * handling decides what is removed.
 */
package androidx.base;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.jalrezo.llq.osc.ui.activity.ChatRoomActivity;
import com.jalrezo.llq.osc.ui.activity.ShareImageActivity;

/** A click listener that several screens build under this name; each constructor is one screen's. */
public class ke1 implements View.OnClickListener {
    public final int kind;
    public final Object target;

    /** The poster maker's "download all": asks for storage first on Android 9 and earlier (code 1002). */
    public ke1(ShareImageActivity activity) {
        kind = 0;
        target = activity;
    }

    /** The emoji panel's backspace: deletes what is before the cursor as the keyboard's delete key does. */
    public ke1(ChatRoomActivity activity) {
        kind = 1;
        target = activity;
    }

    @Override
    public void onClick(View v) {
        switch (kind) {
            case 0:
                ShareImageActivity shareImage = (ShareImageActivity) target;
                // WRITE_EXTERNAL_STORAGE is needed only up to API 28 (P). On newer devices, or
                // once the permission is granted, the bitmaps are saved straight away.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P && ContextCompat.checkSelfPermission(shareImage,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    // Requesting the permission does not save anything here; the user's answer is
                    // delivered to the activity's permission callback with request code 1002.
                    ActivityCompat.requestPermissions(shareImage, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1002);
                } else {
                    shareImage.saveBitmapsToGallery();
                }
                break;
            case 1:
                ChatRoomActivity activity = (ChatRoomActivity) target;
                // A negative selection end means the field has no cursor. Moving the cursor to the
                // end makes the delete act on the last character, for example removing the last
                // char of "hi" to leave "h".
                if (activity.inputEditText.getSelectionEnd() < 0) {
                    activity.inputEditText.setSelection(activity.inputEditText.length());
                }
                // A full key press, DOWN then UP, is sent so the EditText handles it like a real
                // delete key, including removing multi-char emoji as a unit.
                activity.inputEditText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
                activity.inputEditText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
                break;
        }
    }
}
