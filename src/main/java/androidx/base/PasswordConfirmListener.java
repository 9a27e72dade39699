/*
 * Checks the three password fields in the settings dialog, then posts edit_pass with the token,
 * the old and new passwords, a timestamp in seconds and a signature built from the token only. The
 * checks run in order: old password present, new password present, confirmation equal to the new
 * one. The first failure shows a toast and no request is sent. OkReply's success action updates
 * and saves the stored user and closes the dialog.
 */
package androidx.base;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.jalrezo.llq.osc.beanry.ReUserBean;
import com.jalrezo.llq.osc.ui.activity.MobileSettingActivity;

/** Changes the password on the server from the old one; the stored user then leaves the default-password state. */
public class PasswordConfirmListener implements View.OnClickListener {
    public final MobileSettingActivity activity;
    public final EditText oldInput;
    public final EditText newInput;
    public final EditText confirmInput;
    public final ReUserBean user;
    public final Dialog dialog;

    public PasswordConfirmListener(MobileSettingActivity activity, EditText oldInput, EditText newInput, EditText confirmInput, ReUserBean user, Dialog dialog) {
        this.activity = activity;
        this.oldInput = oldInput;
        this.newInput = newInput;
        this.confirmInput = confirmInput;
        this.user = user;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        String oldPass = EditTextHelper.getText(oldInput);
        String newPass = EditTextHelper.getText(newInput);
        if (oldPass.isEmpty()) {
            Toast.makeText(activity, "请输入原密码", Toast.LENGTH_SHORT).show();
            return;
        }
        // Only the new password is checked for emptiness here; the confirm field is covered by the
        // equality test below.
        if (newPass.isEmpty()) {
            Toast.makeText(activity, "请输入新密码", Toast.LENGTH_SHORT).show();
            return;
        }
        // The comparison is exact and case-sensitive; example: new "abc1" with confirm "Abc1" is
        // refused.
        if (!newPass.equals(EditTextHelper.getText(confirmInput))) {
            Toast.makeText(activity, "两次输入的密码不一致", Toast.LENGTH_SHORT).show();
            return;
        }
        String token = user.msg.token;
        // t is Unix seconds, and the signature is built from the token only, so neither password
        // is part of it.
        new ApiRequest<String>(ApiUtils.buildUrl("edit_pass"))
                .params("token", token)
                .params("old_password", oldPass)
                .params("password", newPass)
                .params("t", System.currentTimeMillis() / 1000)
                .params("sign", SignHelper.sign("token=", token))
                .execute(new OkReply(activity, null, "修改失败", () -> {
                    // Clears the default-password flag; a user without info has no flag to clear
                    // but is still saved.
                    if (user.msg.info != null) user.msg.info.isDefaultPass = 0;
                    UserService.saveUser(user);
                    Toast.makeText(activity, "密码修改成功", Toast.LENGTH_SHORT).show();
                    // On any failure the dialog stays open, so the typed values are kept for
                    // another attempt.
                    dialog.dismiss();
                }));
    }
}
