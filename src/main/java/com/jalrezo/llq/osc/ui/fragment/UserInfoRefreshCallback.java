/*
 * Handles the reply to a user-info request made for a shortcut. A reply code of 200 has its body
 * decrypted and parsed into a UserInfoBean, whose VIP expiry and points are copied into the cached
 * user, which is then saved again. The expiry is compared with the current time in seconds. An
 * expired VIP gets a toast; otherwise the shortcut's title is replaced and the adapter redrawn.
 * Every UI change is posted with runOnUiThread, and every failure ends in a toast.
 */
package com.jalrezo.llq.osc.ui.fragment;

import android.util.Log;
import android.widget.Toast;

import androidx.base.CryptoUtils;
import androidx.base.UserService;
import androidx.base.ApiCallback;
import androidx.base.ErrorLogger;
import androidx.base.ApiResponse;

import com.google.gson.Gson;
import com.jalrezo.llq.osc.beanry.ReUserBean;
import com.jalrezo.llq.osc.beanry.UserInfoBean;

import okhttp3.Response;

import org.json.JSONObject;

public class UserInfoRefreshCallback extends ApiCallback {

    public final CustomHomeFragment homeFragment;
    /**
     * Cached user whose info is updated and saved on success.
     */
    public final ReUserBean userBean;
    /**
     * Shortcut whose title is changed when the VIP check passes.
     */
    public final CustomHomeFragment.ShortcutItem item;

    public UserInfoRefreshCallback(CustomHomeFragment homeFragment, ReUserBean userBean, CustomHomeFragment.ShortcutItem item) {
        this.homeFragment = homeFragment;
        this.userBean = userBean;
        this.item = item;
    }

    @Override
    public Object convertResponse(Response resp) throws Throwable {
        // The whole body is read as a string here and handed to onSuccess() as response.body.
        return resp.body().string();
    }

    @Override
    public void onSuccess(ApiResponse response) {
        // A detached fragment has no activity, so the reply is dropped instead of posting UI work.
        if (homeFragment.getActivity() == null) {
            return;
        }
        try {
            // The body is the String that convertResponse produced.
            String resp = (String) response.body;
            JSONObject jsonObject = new JSONObject(resp);
            // A missing or non-integer code throws JSONException, which the catch turns into the
            // failure toast.
            int code = jsonObject.getInt("code");
            // Any code other than 200 goes to the else branch, which passes null to UserService.saveUser and
            // reports a login elsewhere.
            if (code == 200) {
                // 成功
                Gson gson = new Gson();
                // Only the code check reads the raw text. The bean is parsed from the same text
                // after it passes through CryptoUtils.decrypt.
                String decrypted = CryptoUtils.decrypt(resp);
                UserInfoBean userInfoBean = gson.fromJson(decrypted, UserInfoBean.class);
                // 更新缓存
                if (userBean.msg.info != null && userInfoBean != null && userInfoBean.msg != null) {
                    userBean.msg.info.vip = userInfoBean.msg.vip;
                    userBean.msg.info.fen = userInfoBean.msg.fen; // 同时更新积分
                    UserService.saveUser(userBean);
                    // 记录更新后的VIP信息
                    Log.d("CustomHomeFragment", "refreshUserInfoAndCheck: VIP更新为 " + userInfoBean.msg.vip);
                }
                // 检查VIP
                long nowTimestamp = System.currentTimeMillis() / 1000;
                // vip is an expiry in Unix seconds, compared with now in seconds. A bean without a
                // message counts as 0, so it always reads as expired. An expiry 100 seconds after
                // now passes.
                long vip = userInfoBean != null && userInfoBean.msg != null ? userInfoBean.msg.vip : 0;
                boolean isVip = vip > nowTimestamp;

                if (!isVip) {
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
                // Passes null to UserService.saveUser before the login warning is shown.
                UserService.saveUser(null);
                homeFragment.getActivity().runOnUiThread(() -> {
                    Toast.makeText(homeFragment.getContext(), "账户已在其他地方登录", Toast.LENGTH_LONG).show();
                });
            }
        } catch (Exception e) {
            // Reached by JSON, cast or decryption errors, and by errors inside the success path,
            // such as a null bean being read.
            ErrorLogger.log(e, new StringBuilder("refreshUserInfoAndCheck error: "), "CustomHomeFragment");
            homeFragment.getActivity().runOnUiThread(() -> {
                Toast.makeText(homeFragment.getContext(), "更新VIP状态失败", Toast.LENGTH_SHORT).show();
            });
        }
    }

    @Override
    public void onError(ApiResponse response) {
        // Uses the same detached-fragment guard as onSuccess().
        if (homeFragment.getActivity() == null) {
            return;
        }
        // Only logged and shown as a toast; the item and the cached user stay unchanged.
        Log.e("CustomHomeFragment", "refreshUserInfoAndCheck network error");
        homeFragment.getActivity().runOnUiThread(() -> {
            Toast.makeText(homeFragment.getContext(), "网络错误，无法更新VIP状态", Toast.LENGTH_SHORT).show();
        });
    }
}
