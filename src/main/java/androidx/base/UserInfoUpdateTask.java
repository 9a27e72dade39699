/*
 * Runs on a user_info reply. It decrypts the body and, when the code is 200, replaces the stored
 * user's info with the reply's msg object. It then saves the user and repaints the settings
 * screen's name, avatar, phone, email and signature views. Any failure before saving leaves both
 * the stored user and the screen unchanged. showAvatar is public and static, and takes the
 * activity as an argument.
 */
package androidx.base;

import android.text.TextUtils;
import android.view.View;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.jalrezo.llq.osc.beanry.ReUserBean;
import com.jalrezo.llq.osc.ui.activity.MobileSettingActivity;

import org.json.JSONObject;

/** Reads the user_info reply: stores the server's copy of the user and repaints the settings screen. */
public class UserInfoUpdateTask implements Runnable {
    public final MobileSettingActivity activity;
    public final ApiResponse<String> response;

    public UserInfoUpdateTask(MobileSettingActivity activity, ApiResponse<String> response) {
        this.activity = activity;
        this.response = response;
    }

    @Override
    public void run() {
        ReUserBean user = UserService.getUser("");
        // With no stored user there is nothing to update, and a destroyed activity's views must
        // not be touched.
        if (user == null || user.msg == null || activity.isDestroyed()) return;
        try {
            JSONObject json = new JSONObject(CryptoUtils.decrypt(response.body));
            if (json.optInt("code") != 200) return;
            // Only the info part is replaced; the rest of the stored user, including msg's other
            // fields, stays as it was read.
            user.msg.info = new Gson().fromJson(json.getJSONObject("msg").toString(), ReUserBean.MsgDTO.InfoDTO.class);
        } catch (Exception e) {
            // A decrypt, JSON or Gson failure ends the run before saveUser, so nothing is stored
            // or shown.
            return;
        }
        UserService.saveUser(user);
        ReUserBean.MsgDTO.InfoDTO info = user.msg.info;
        if (activity.nameText != null && info.name != null) activity.nameText.setText(info.name);
        showAvatar(activity, info.pic);
        // Each view is optional. An empty value shows a placeholder instead, and a phone number is
        // shown through maskPhone.
        if (activity.phoneText != null) activity.phoneText.setText(TextUtils.isEmpty(info.phone) ? "未绑定" : activity.maskPhone(info.phone));
        if (activity.emailText != null) activity.emailText.setText(TextUtils.isEmpty(info.email) ? "未绑定" : info.email);
        if (activity.signatureText != null) activity.signatureText.setText(TextUtils.isEmpty(info.sign) ? "未设置" : info.sign);
    }

    /** Shows pic (relative to ApiConfig.baseUrl unless it starts with http) on the card and the preview, or the icon. */
    public static void showAvatar(MobileSettingActivity activity, String pic) {
        boolean has = !TextUtils.isEmpty(pic);
        // The image and preview show exactly when there is a picture, and the icon and background
        // exactly when there is not, so the two pairs never show together.
        if (activity.avatarImage != null) activity.avatarImage.setVisibility(has ? View.VISIBLE : View.GONE);
        if (activity.avatarPreview != null) activity.avatarPreview.setVisibility(has ? View.VISIBLE : View.GONE);
        if (activity.avatarIcon != null) activity.avatarIcon.setVisibility(has ? View.GONE : View.VISIBLE);
        if (activity.avatarBackground != null) activity.avatarBackground.setVisibility(has ? View.GONE : View.VISIBLE);
        if (!has) return;
        // The http prefix test also accepts https. Any other value is treated as a path, e.g. pic
        // "/a.png" becomes ApiConfig.baseUrl + "/a.png".
        String url = pic.startsWith("http") ? pic : ApiConfig.baseUrl + pic;
        if (activity.avatarImage != null) Glide.with(activity).load(url).circleCrop().into(activity.avatarImage);
        if (activity.avatarPreview != null) Glide.with(activity).load(url).circleCrop().into(activity.avatarPreview);
    }
}
