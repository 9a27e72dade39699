package androidx.base;

import android.app.Dialog;
import android.view.View;

/** Closes a dialog. */
public class je implements View.OnClickListener {
    public final Dialog dialog;
    public final int kind;

    public je(Dialog dialog, int kind) {
        this.dialog = dialog;
        this.kind = kind;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
