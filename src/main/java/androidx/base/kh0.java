package androidx.base;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import com.jalrezo.llq.osc.ui.fragment.MineFragment;

/** The exchange amount's live preview, for the dialog's direction. */
public class kh0 implements TextWatcher {
    public final MineFragment fragment;
    public final TextView tvPreview;

    public kh0(MineFragment fragment, TextView tvPreview) {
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
        tvPreview.setText(ih0.preview(fragment.fenToMoney, s.toString()));
    }
}
