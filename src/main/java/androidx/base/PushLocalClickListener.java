/*
 * Reads the first item of the clipboard's primary clip and hands its trimmed text to
 * LocalServer.push. An empty, blank or missing clip shows a toast instead.
 */
package androidx.base;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.jalrezo.llq.osc.ui.activity.PushActivity;

/** The push page's "push local" button: pushes the link on this device's clipboard, as a phone's push would. */
public class PushLocalClickListener implements View.OnClickListener {
    public final PushActivity activity;

    public PushLocalClickListener(PushActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        ClipData clip = ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
        // getText is null for an item that holds no text, such as a URI or an intent, and that
        // counts as nothing to push.
        CharSequence text = clip != null && clip.getItemCount() > 0 ? clip.getItemAt(0).getText() : null;
        if (text == null || text.toString().trim().isEmpty()) {
            Toast.makeText(activity, "剪贴板中没有可推送的内容", Toast.LENGTH_SHORT).show();
        } else {
            LocalServer.push(activity, text.toString().trim());
        }
    }
}
