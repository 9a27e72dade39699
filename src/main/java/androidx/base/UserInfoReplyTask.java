package androidx.base;

import android.view.View;

import com.google.gson.Gson;
import com.jalrezo.llq.osc.beanry.ReUserBean;
import com.jalrezo.llq.osc.ui.fragment.MineFragment;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The account refresh's reply: the server's info goes into the stored user (while it still holds
 * the token asked with) and onto the panel; the spinner stops, and with showMessage a toast tells.
 */
public class UserInfoReplyTask implements Runnable {
    public final MineFragment fragment;
    public final ApiResponse<?> response;
    public final String token;
    public final boolean showMessage;

    public UserInfoReplyTask(MineFragment fragment, ApiResponse<?> response, String token, boolean showMessage) {
        this.fragment = fragment;
        this.response = response;
        this.token = token;
        this.showMessage = showMessage;
    }

    @Override
    public void run() {
        if (fragment.refreshLayout != null) fragment.refreshLayout.setRefreshing(false);
        ReUserBean user = UserService.getUser("");
        try {
            JSONObject json = new JSONObject(CryptoUtils.decrypt((String) response.body));
            if (json.optInt("code") != 200) {
                if (showMessage) FragmentToast.show(fragment, json.optString("msg", "刷新失败"), 0);
                return;
            }
            if (user == null || user.msg == null || !token.equals(user.msg.token)) return;
            user.msg.info = new Gson().fromJson(json.getJSONObject("msg").toString(), ReUserBean.MsgDTO.InfoDTO.class);
        } catch (Exception e) {
            if (showMessage) FragmentToast.show(fragment, "刷新失败", 0);
            return;
        }
        UserService.saveUser(user);
        show(fragment, user.msg.info);
        if (showMessage) FragmentToast.show(fragment, "刷新成功", 0);
    }

    /** The panel's name, signature, VIP, balance, points and devices (refreshUserView would ask again). */
    private static void show(MineFragment f, ReUserBean.MsgDTO.InfoDTO info) {
        if (f.userNameView != null && info.name != null) f.userNameView.setText(info.name);
        if (f.userSignView != null) f.userSignView.setText(info.sign != null ? info.sign : "这个人很懒没有写签名");
        if (f.vipTagView != null && f.vipExpireView != null) {
            boolean vip = info.vip != null && info.vip > 0;
            f.vipTagView.setVisibility(vip ? View.VISIBLE : View.GONE);
            f.vipExpireView.setText(vip ? "有效期至 " + new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                    .format(new Date(info.vip * 1000L)) : "开通VIP享受更多特权");
        }
        if (f.moneyView != null && info.money != null) f.moneyView.setText(info.money);
        if (f.pointsView != null && info.fen != null) f.pointsView.setText(String.valueOf(info.fen));
        if (f.devicesView != null && info.devices != null) f.devicesView.setText(String.valueOf(info.devices));
    }
}
