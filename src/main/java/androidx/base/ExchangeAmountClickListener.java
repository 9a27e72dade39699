package androidx.base;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.hzllq.app.R;
import com.jalrezo.llq.osc.ui.fragment.MineFragment;

import java.util.Locale;

/** The exchange dialog's quick amounts: a button's own amount, or "all" of the points or balance. */
public class ExchangeAmountClickListener implements View.OnClickListener {
    public final MineFragment fragment;
    public final EditText etAmount;
    public final int currentFen;
    public final double currentMoney;

    public ExchangeAmountClickListener(MineFragment fragment, EditText etAmount, int currentFen, double currentMoney) {
        this.fragment = fragment;
        this.etAmount = etAmount;
        this.currentFen = currentFen;
        this.currentMoney = currentMoney;
    }

    @Override
    public void onClick(View v) {
        String amount = v.getId() != R.id.btnQuickAll ? ((TextView) v).getText().toString()
                : fragment.fenToMoney ? String.valueOf(currentFen) : String.format(Locale.US, "%.2f", currentMoney);
        etAmount.setText(amount);
        etAmount.setSelection(amount.length());
    }
}
