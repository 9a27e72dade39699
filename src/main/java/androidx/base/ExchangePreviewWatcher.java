package androidx.base;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import com.jalrezo.llq.osc.ui.fragment.MineFragment;

/** The exchange amount's live preview, for the dialog's direction. */
public class ExchangePreviewWatcher implements TextWatcher {
    public final MineFragment fragment;
    public final TextView tvPreview;

    public ExchangePreviewWatcher(MineFragment fragment, TextView tvPreview) {
        this.fragment = fragment;
        this.tvPreview = tvPreview;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        tvPreview.setText(ExchangeDialogPainter.preview(fragment.fenToMoney, s.toString()));
    }
}
