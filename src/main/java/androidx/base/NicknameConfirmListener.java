/*
 * Handles the confirm button of the settings screen's nickname dialog. It reads the input, rejects
 * an empty name, and posts edit_name with the token, a timestamp in seconds and a signature.
 * OkReply reads the reply, and only a code-200 reply reaches the action that updates the local
 * user and the screen.
 */
package androidx.base;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.jalrezo.llq.osc.beanry.ReUserBean;
import com.jalrezo.llq.osc.ui.activity.MobileSettingActivity;

/** Saves the typed nickname on the server, then in the stored user and on the settings card. */
public class NicknameConfirmListener implements View.OnClickListener {
    public final MobileSettingActivity activity;
    public final EditText input;
    public final ReUserBean user;
    public final Dialog dialog;
    public final Runnable onSaved;

    public NicknameConfirmListener(MobileSettingActivity activity, EditText input, ReUserBean user, Dialog dialog, Runnable onSaved) {
        this.activity = activity;
        this.input = input;
        this.user = user;
        this.dialog = dialog;
        this.onSaved = onSaved;
    }

    @Override
    public void onClick(View v) {
        String name = EditTextHelper.getText(input);
        // An empty name stops here with a toast, before any request is made.
        if (name.isEmpty()) {
            Toast.makeText(activity, "昵称不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        String token = user.msg.token;
        // t is Unix seconds (milliseconds / 1000); SignHelper gets only the token prefix and the
        // token value, never the name or t.
        new ApiRequest<String>(ApiUtils.buildUrl("edit_name"))
                .params("token", token)
                .params("name", name)
                .params("t", System.currentTimeMillis() / 1000)
                .params("sign", SignHelper.sign("token=", token))
                .execute(new OkReply(activity, null, "修改失败", () -> {
                    // A user without an info object gets a new one, so the name has somewhere to
                    // go.
                    if (user.msg.info == null) user.msg.info = new ReUserBean.MsgDTO.InfoDTO();
                    user.msg.info.name = name;
                    // The user is saved before the label changes, so the stored user holds the new
                    // name even when no label is bound.
                    UserService.saveUser(user);
                    if (activity.nameText != null) activity.nameText.setText(name);
                    Toast.makeText(activity, "昵称修改成功", Toast.LENGTH_SHORT).show();
                    dialog.dismiss();
                    // onSaved is optional and runs last, after the dialog has closed.
                    if (onSaved != null) onSaved.run();
                }));
    }
}
