package com.jalrezo.llq.osc.ui.fragment;

import android.util.Log;
import android.widget.Toast;

import androidx.base.b8;
import androidx.base.ef0;
import androidx.base.gg0;
import androidx.base.n;
import androidx.base.tc1;
import androidx.base.yv0;

import com.google.gson.Gson;
import com.jalrezo.llq.osc.beanry.ReUserBean;
import com.jalrezo.llq.osc.beanry.UserInfoBean;

import okhttp3.Response;

import org.json.JSONObject;

/**
 * Handles the user-info reply. It copies vip and fen into the cached user, then shows a toast or
 * changes the item title.
 */
public class UserInfoRefreshCallback extends n {

    public final CustomHomeFragment homeFragment;
    public final ReUserBean userBean;
    public final CustomHomeFragment.ShortcutItem item;

    public UserInfoRefreshCallback(CustomHomeFragment homeFragment, ReUserBean userBean, CustomHomeFragment.ShortcutItem item) {
        this.homeFragment = homeFragment;
        this.userBean = userBean;
        this.item = item;
    }

    @Override
    public Object e(Response resp) throws Throwable {
        // The whole body is read as a string here and handed to a() as response.a.
        return resp.body().string();
    }

    @Override
    public void a(yv0 response) {
        // A detached fragment has no activity to post toasts or adapter updates to, so the reply
        // is dropped.
        if (homeFragment.getActivity() == null) {
            return;
        }
        try {
            String resp = (String) response.a;
            JSONObject jsonObject = new JSONObject(resp);
            int code = jsonObject.getInt("code");
            // Any code other than 200 goes to the else branch, which passes null to ef0.i and
            // reports a login elsewhere.
            if (code == 200) {
                // 成功
                Gson gson = new Gson();
                // Only the code check reads the raw text. The bean is parsed from the same text
                // after it passes through b8.a.
                String decrypted = b8.a(resp);
                UserInfoBean userInfoBean = gson.fromJson(decrypted, UserInfoBean.class);
                // 更新缓存
                if (userBean.msg.info != null && userInfoBean != null && userInfoBean.msg != null) {
                    userBean.msg.info.vip = userInfoBean.msg.vip;
                    userBean.msg.info.fen = userInfoBean.msg.fen; // 同时更新积分
                    ef0.i(userBean);
                    // 记录更新后的VIP信息
                    Log.d("CustomHomeFragment", "refreshUserInfoAndCheck: VIP更新为 " + userInfoBean.msg.vip);
                }
                // 检查VIP
                long nowTimestamp = System.currentTimeMillis() / 1000;
                // vip is compared with seconds, not milliseconds. Missing data counts as 0 and so
                // as expired. Example: vip 1000 and now 2000 gives not VIP.
                long vip = userInfoBean != null && userInfoBean.msg != null ? userInfoBean.msg.vip : 0;
                boolean isVip = vip > nowTimestamp;

                if (!isVip) {
                    // Toasts and adapter updates are posted to the UI thread.
                    homeFragment.getActivity().runOnUiThread(() -> {
                        Toast.makeText(homeFragment.getContext(), "VIP已过期，请重新充值", Toast.LENGTH_SHORT).show();
                    });
                } else {
                    // 在UI线程中更新标题
                    homeFragment.getActivity().runOnUiThread(() -> {
                        item.title = "自定义快捷方式（非会员）";
                        homeFragment.shortcutAdapter.notifyDataSetChanged();
                    });
                }
            } else {
                ef0.i(null);
                homeFragment.getActivity().runOnUiThread(() -> {
                    Toast.makeText(homeFragment.getContext(), "账户已在其他地方登录", Toast.LENGTH_LONG).show();
                });
            }
        } catch (Exception e) {
            // Bad JSON or a missing "code" field ends up here.
            tc1.a(e, gg0.a("refreshUserInfoAndCheck error: "), "CustomHomeFragment");
            homeFragment.getActivity().runOnUiThread(() -> {
                Toast.makeText(homeFragment.getContext(), "更新VIP状态失败", Toast.LENGTH_SHORT).show();
            });
        }
    }

    @Override
    public void b(yv0 response) {
        // Uses the same detached-fragment guard as a().
        if (homeFragment.getActivity() == null) {
            return;
        }
        Log.e("CustomHomeFragment", "refreshUserInfoAndCheck network error");
        homeFragment.getActivity().runOnUiThread(() -> {
            Toast.makeText(homeFragment.getContext(), "网络错误，无法更新VIP状态", Toast.LENGTH_SHORT).show();
        });
    }
}
