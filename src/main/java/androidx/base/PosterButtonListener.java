/*
 * Handles two poster maker buttons, chosen by kind.
 */
package androidx.base;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.jalrezo.llq.osc.ui.activity.ShareImageActivity;

/** The poster maker's buttons: 0 back (keeps the settings), 1 copies the share text of the last posters. */
public class PosterButtonListener implements View.OnClickListener {
    public final ShareImageActivity shareImage;
    public final int kind;

    public PosterButtonListener(ShareImageActivity activity, int kind) {
        this.shareImage = activity;
        this.kind = kind;
    }

    @Override
    public void onClick(View v) {
        // Settings are saved before finishing, so they are written even though the screen closes.
        if (kind == 0) {
            shareImage.saveSettings();
            shareImage.finish();
            return;
        }
        // The copied text is the title, the date, one line per share item, then the description.
        // Example: items X with passcode 1 and Y without one give the lines "X 口令: 1" and "Y 口令:
        // ".
        StringBuilder text = new StringBuilder(EditTextHelper.getText(shareImage.titleInput))
                .append('\n').append(shareImage.dateText.getText()).append('\n');
        // shareItems holds the items from the last generation; before any generation only the
        // title, date and description are copied.
        for (ShareImageActivity.ShareItem item : shareImage.shareItems) {
            // A null passcode becomes an empty string rather than the word null.
            text.append(item.title).append(" 口令: ").append(item.passcode != null ? item.passcode : "").append('\n');
        }
        text.append(EditTextHelper.getText(shareImage.descriptionInput));
        ClipboardManager clipboard = (ClipboardManager) shareImage.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("share_text", text.toString()));
        Toast.makeText(shareImage, "文案已复制到剪贴板", Toast.LENGTH_SHORT).show();
    }
}
