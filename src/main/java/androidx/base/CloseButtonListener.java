package androidx.base;

import android.app.Dialog;
import android.view.View;

/** A dialog's close button: closes the dialog. */
public class CloseButtonListener implements View.OnClickListener {
    public final Dialog dialog;
    public final int kind;

    public CloseButtonListener(Dialog dialog, int kind) {
        this.dialog = dialog;
        this.kind = kind;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
