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
public class ExchangeConfirmListener implements View.OnClickListener {
    public final MineFragment fragment;
    public final EditText etAmount;
    public final int currentFen;
    public final double currentMoney;
    public final AlertDialog dialog;

    public ExchangeConfirmListener(MineFragment fragment, EditText etAmount, int currentFen, double currentMoney, AlertDialog dialog) {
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
            FragmentToast.show(fragment, "请输入兑换数量", 0);
        } else if (amount.compareTo(fenToMoney ? BigDecimal.valueOf(currentFen) : BigDecimal.valueOf(currentMoney)) > 0) {
            FragmentToast.show(fragment, fenToMoney ? "积分不足" : "余额不足", 0);
        } else {
            ReUserBean user = UserService.getUser("");
            if (user == null || user.msg == null || !ApiUtils.isNotEmpty(user.msg.token)) return;
            String type = fenToMoney ? "fen_to_money" : "money_to_fen";
            v.setEnabled(false);
            new ApiRequest<String>(ApiUtils.buildUrl("exchange")).params("token", user.msg.token).params("type", type).params("amount", text)
                    .params("t", System.currentTimeMillis() / 1000)
                    .params("sign", SignHelper.sign("token=" + user.msg.token + "&type=" + type + "&amount=", text))
                    .execute(new StringCallback() {
                        @Override
                        public void onSuccess(ApiResponse<String> response) {
                            v.setEnabled(true);
                            try {
                                JSONObject json = new JSONObject(CryptoUtils.decrypt(response.body));
                                if (json.optInt("code") != 200) {
                                    FragmentToast.show(fragment, json.optString("msg", "兑换失败"), 0);
                                    return;
                                }
                                JSONObject msg = json.getJSONObject("msg");
                                ReUserBean stored = UserService.getUser("");
                                if (stored != null && stored.msg != null && stored.msg.info != null) {
                                    stored.msg.info.fen = msg.getInt("fen");
                                    stored.msg.info.money = msg.getString("money");
                                    UserService.saveUser(stored);
                                }
                                dialog.dismiss();
                                FragmentToast.show(fragment, "兑换成功", 0);
                                fragment.refreshUserView();
                            } catch (Exception e) {
                                FragmentToast.show(fragment, "兑换失败", 0);
                            }
                        }

                        @Override
                        public void onError(ApiResponse<String> response) {
                            v.setEnabled(true);
                            FragmentToast.show(fragment, "网络错误，请稍后重试", 0);
                        }
                    });
        }
    }
}
