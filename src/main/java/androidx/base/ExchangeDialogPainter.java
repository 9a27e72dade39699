package androidx.base;

import android.graphics.Color;
import android.text.InputType;
import android.widget.EditText;
import android.widget.TextView;

import com.jalrezo.llq.osc.ui.fragment.MineFragment;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;

/**
 * Paints the exchange dialog for the fragment's direction: fenToMoney is points to balance,
 * else balance to points, at RATE points a yuan. The amount and preview start empty.
 */
public class ExchangeDialogPainter implements Runnable {
    public static final int RATE = 100;
    public final MineFragment fragment;
    public final TextView tvDialogTitle, tvAssetLabel, tvCurrentAsset, tvInputUnit, tvPreviewLabel, tvExchangeDesc;
    public final TextView btnQuick1, btnQuick2, btnQuick3, btnFenToMoney, btnMoneyToFen, tvPreview;
    public final EditText etAmount;
    public final int currentFen;
    public final double currentMoney;

    public ExchangeDialogPainter(MineFragment fragment, TextView tvDialogTitle, TextView tvAssetLabel, TextView tvCurrentAsset, int currentFen,
               TextView tvInputUnit, TextView tvPreviewLabel, EditText etAmount, TextView tvExchangeDesc, TextView btnQuick1,
               TextView btnQuick2, TextView btnQuick3, TextView btnFenToMoney, TextView btnMoneyToFen, double currentMoney,
               TextView tvPreview) {
        this.fragment = fragment;
        this.tvDialogTitle = tvDialogTitle;
        this.tvAssetLabel = tvAssetLabel;
        this.tvCurrentAsset = tvCurrentAsset;
        this.currentFen = currentFen;
        this.tvInputUnit = tvInputUnit;
        this.tvPreviewLabel = tvPreviewLabel;
        this.etAmount = etAmount;
        this.tvExchangeDesc = tvExchangeDesc;
        this.btnQuick1 = btnQuick1;
        this.btnQuick2 = btnQuick2;
        this.btnQuick3 = btnQuick3;
        this.btnFenToMoney = btnFenToMoney;
        this.btnMoneyToFen = btnMoneyToFen;
        this.currentMoney = currentMoney;
        this.tvPreview = tvPreview;
    }

    @Override
    public void run() {
        boolean fenToMoney = fragment.fenToMoney;
        tvDialogTitle.setText(fenToMoney ? "积分兑换余额" : "余额兑换积分");
        tvAssetLabel.setText(fenToMoney ? "当前积分" : "当前余额");
        tvCurrentAsset.setText(fenToMoney ? String.valueOf(currentFen) : String.format(Locale.US, "%.2f", currentMoney));
        tvInputUnit.setText(fenToMoney ? "积分" : "元");
        tvPreviewLabel.setText(fenToMoney ? "可得余额" : "可得积分");
        tvExchangeDesc.setText(fenToMoney ? RATE + "积分 = 1元" : "1元 = " + RATE + "积分");
        btnQuick1.setText(fenToMoney ? "100" : "1");
        btnQuick2.setText(fenToMoney ? "500" : "5");
        btnQuick3.setText(fenToMoney ? "1000" : "10");
        etAmount.setInputType(fenToMoney ? InputType.TYPE_CLASS_NUMBER
                : InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        etAmount.setHint(fenToMoney ? "请输入积分数量" : "请输入余额金额");
        etAmount.setText("");
        tvPreview.setText(preview(fenToMoney, ""));
        btnFenToMoney.setSelected(fenToMoney);
        btnMoneyToFen.setSelected(!fenToMoney);
        btnFenToMoney.setTextColor(fenToMoney ? Color.WHITE : Color.GRAY);
        btnMoneyToFen.setTextColor(fenToMoney ? Color.GRAY : Color.WHITE);
    }

    /** What the amount text gives: yuan (2 places, rounded down) for points, or whole points for yuan. */
    public static String preview(boolean fenToMoney, String text) {
        BigDecimal amount;
        try {
            amount = new BigDecimal(text.trim());
        } catch (NumberFormatException e) {
            amount = BigDecimal.ZERO;
        }
        return fenToMoney ? amount.divide(BigDecimal.valueOf(RATE), 2, RoundingMode.DOWN).toPlainString() + "元"
                : amount.multiply(BigDecimal.valueOf(RATE)).setScale(0, RoundingMode.DOWN).toPlainString() + "积分";
    }
}
