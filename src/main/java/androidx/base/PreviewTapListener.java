/*
 * Any tap on the view this listener is set on closes the dialog passed in.
 */
package androidx.base;

import android.app.Dialog;
import android.view.View;

/** A tap on a previewed image: closes its dialog. */
public class PreviewTapListener implements View.OnClickListener {
    public final Dialog dialog;
    public final int kind;

    public PreviewTapListener(Dialog dialog, int kind) {
        this.dialog = dialog;
        this.kind = kind;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
