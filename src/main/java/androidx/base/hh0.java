package androidx.base;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import com.jalrezo.llq.osc.beanry.ReUserBean;
import com.jalrezo.llq.osc.ui.fragment.MineFragment;

import org.json.JSONObject;

import java.math.BigDecimal;

/**
 * The exchange dialog's confirm: an empty or zero amount, or more than the user has, is refused
 * here; else the server's exchange act moves it and its reply's points and balance are stored.
 */
public class hh0 implements View.OnClickListener {
    public final MineFragment fragment;
    public final EditText etAmount;
    public final int currentFen;
    public final double currentMoney;
    public final AlertDialog dialog;

    public hh0(MineFragment fragment, EditText etAmount, int currentFen, double currentMoney, AlertDialog dialog) {
        this.fragment = fragment;
        this.etAmount = etAmount;
        this.currentFen = currentFen;
        this.currentMoney = currentMoney;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        boolean fenToMoney = fragment.fenToMoney;
        String text = etAmount.getText().toString().trim();
        BigDecimal amount;
        try {
            amount = new BigDecimal(text);
        } catch (NumberFormatException e) {
            amount = BigDecimal.ZERO;
        }
        if (amount.signum() <= 0) {
            v5.a(fragment, "请输入兑换数量", 0);
        } else if (amount.compareTo(fenToMoney ? BigDecimal.valueOf(currentFen) : BigDecimal.valueOf(currentMoney)) > 0) {
            v5.a(fragment, fenToMoney ? "积分不足" : "余额不足", 0);
        } else {
            ReUserBean user = ef0.e("");
            if (user == null || user.msg == null || !d81.a(user.msg.token)) return;
            String type = fenToMoney ? "fen_to_money" : "money_to_fen";
            v.setEnabled(false);
            new up0<String>(d81.f("exchange")).params("token", user.msg.token).params("type", type).params("amount", text)
                    .params("t", System.currentTimeMillis() / 1000)
                    .params("sign", p7.a("token=" + user.msg.token + "&type=" + type + "&amount=", text))
                    .execute(new t41() {
                        @Override
                        public void a(yv0<String> response) {
                            v.setEnabled(true);
                            try {
                                JSONObject json = new JSONObject(b8.a(response.a));
                                if (json.optInt("code") != 200) {
                                    v5.a(fragment, json.optString("msg", "兑换失败"), 0);
                                    return;
                                }
                                JSONObject msg = json.getJSONObject("msg");
                                ReUserBean stored = ef0.e("");
                                if (stored != null && stored.msg != null && stored.msg.info != null) {
                                    stored.msg.info.fen = msg.getInt("fen");
                                    stored.msg.info.money = msg.getString("money");
                                    ef0.i(stored);
                                }
                                dialog.dismiss();
                                v5.a(fragment, "兑换成功", 0);
                                fragment.refreshUserView();
                            } catch (Exception e) {
                                v5.a(fragment, "兑换失败", 0);
                            }
                        }

                        @Override
                        public void b(yv0<String> response) {
                            v.setEnabled(true);
                            v5.a(fragment, "网络错误，请稍后重试", 0);
                        }
                    });
        }
    }
}
