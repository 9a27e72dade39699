/*
 * Posts the typed text as the new signature in a signed edit_sign request, handing OkReply the
 * fallback failure text and a success callback. The callback writes the text into the user object
 * and saves it through UserService. It also updates the settings label and closes the dialog.
 */
package androidx.base;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.jalrezo.llq.osc.beanry.ReUserBean;
import com.jalrezo.llq.osc.ui.activity.MobileSettingActivity;

/** Saves the typed signature on the server, then in the stored user and on the settings screen. */
public class SignatureConfirmListener implements View.OnClickListener {
    public final MobileSettingActivity activity;
    public final EditText input;
    public final ReUserBean user;
    public final Dialog dialog;

    public SignatureConfirmListener(MobileSettingActivity activity, EditText input, ReUserBean user, Dialog dialog) {
        this.activity = activity;
        this.input = input;
        this.user = user;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        String sign = EditTextHelper.getText(input);
        String token = user.msg.token;
        new ApiRequest<String>(ApiUtils.buildUrl("edit_sign"))
                .params("token", token)
                .params("content", sign)
                .params("t", System.currentTimeMillis() / 1000)
                .params("sign", SignHelper.sign("token=", token))
                .execute(new OkReply(activity, null, "修改失败", () -> {
                    // A user without an info object gets a fresh one so that the signature can be
                    // stored.
                    if (user.msg.info == null) user.msg.info = new ReUserBean.MsgDTO.InfoDTO();
                    user.msg.info.sign = sign;
                    UserService.saveUser(user);
                    // An empty signature is shown as placeholder text instead of a blank label,
                    // and the label may be absent altogether.
                    if (activity.signatureText != null) activity.signatureText.setText(sign.isEmpty() ? "未设置" : sign);
                    Toast.makeText(activity, "签名修改成功", Toast.LENGTH_SHORT).show();
                    dialog.dismiss();
                }));
    }
}
