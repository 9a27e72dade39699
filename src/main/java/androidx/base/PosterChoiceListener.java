/*
 * Writes the chosen value into the poster maker's layout or background field and asks it to
 * refresh the matching selection.
 */
package androidx.base;

import android.view.View;

import com.jalrezo.llq.osc.ui.activity.ShareImageActivity;

/** The poster maker's choices: kind 0 picks layout value, kind 1 picks preset background value. */
public class PosterChoiceListener implements View.OnClickListener {
    public final ShareImageActivity shareImage;
    public final int value;
    public final int kind;

    public PosterChoiceListener(ShareImageActivity activity, int value, int kind) {
        this.shareImage = activity;
        this.value = value;
        this.kind = kind;
    }

    @Override
    public void onClick(View v) {
        // Any kind other than 0 is treated as a background choice.
        if (kind == 0) {
            shareImage.layoutStyle = value;
            // The field is set before the update call, so the refresh sees the new value.
            shareImage.updateLayoutSelection();
        } else {
            shareImage.bgIndex = value;
            shareImage.updateBackgroundSelection();
        }
    }
}
