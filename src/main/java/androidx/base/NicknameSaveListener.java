/*
 * Checks a chat room nickname locally, then sends it to update_nickname with the stored user's
 * token. The checks run in order: empty, any sensitive word as a case-insensitive substring, then
 * exactly eleven digits. The first failure shows a toast and stops. The reply is decrypted and
 * parsed as JSON, and only code 200 updates and saves the stored user and closes the dialog.
 */
package androidx.base;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.jalrezo.llq.osc.beanry.ReUserBean;
import com.jalrezo.llq.osc.ui.activity.ChatRoomActivity;

import org.json.JSONObject;

/**
 * The nickname dialog's confirm: a new nickname free of the chat room's sensitive words is saved
 * on the server and in the stored user, and the room opens up.
 */
public class NicknameSaveListener implements View.OnClickListener {
    public final ChatRoomActivity activity;
    public final EditText input;
    public final Dialog dialog;

    public NicknameSaveListener(ChatRoomActivity activity, EditText input, Dialog dialog) {
        this.activity = activity;
        this.input = input;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // Surrounding whitespace is removed before every check and before the name is sent.
        String name = input.getText().toString().trim();
        if (name.isEmpty()) {
            Toast.makeText(activity, "请输入昵称", Toast.LENGTH_SHORT).show();
            return;
        }
        for (String word : ChatRoomActivity.SENSITIVE_WORDS) {
            // Both sides are lower-cased, so a word "ABC" also rejects a name such as "xabcx".
            if (name.toLowerCase().contains(word.toLowerCase())) {
                Toast.makeText(activity, "昵称不能包含\"" + word + "\"", Toast.LENGTH_SHORT).show();
                return;
            }
        }
        // The name must be exactly eleven digits to be refused: "12345678901" is refused, while
        // "1234567890a" or a twelve-digit string passes this check.
        if (name.matches("\\d{11}")) {
            Toast.makeText(activity, "昵称不能是手机号码", Toast.LENGTH_SHORT).show();
            return;
        }
        ReUserBean user = UserService.getUser("");
        // A missing user, a missing msg or an empty token counts as signed out, and no request is
        // sent.
        if (user == null || user.msg == null || !ApiUtils.isNotEmpty(user.msg.token)) {
            Toast.makeText(activity, "请先登录", Toast.LENGTH_SHORT).show();
            return;
        }
        new ApiRequest<String>(ApiUtils.buildUrl("update_nickname"))
                .params("token", user.msg.token)
                .params("nickname", name)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(ApiResponse<String> response) {
                        try {
                            JSONObject json = new JSONObject(CryptoUtils.decrypt(response.body));
                            // Any code other than 200 shows the server's msg, or a default text
                            // when msg is absent.
                            if (json.optInt("code") != 200) {
                                Toast.makeText(activity, json.optString("msg", "修改失败"), Toast.LENGTH_SHORT).show();
                                return;
                            }
                            user.msg.info.name = name;
                            UserService.saveUser(user);
                            dialog.dismiss();
                            Toast.makeText(activity, "昵称修改成功", Toast.LENGTH_SHORT).show();
                        } catch (Exception e) {
                            Toast.makeText(activity, "修改失败", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onError(ApiResponse<String> response) {
                        // A transport failure leaves the dialog open with the typed name, so the
                        // user can try again.
                        Toast.makeText(activity, "网络错误", Toast.LENGTH_SHORT).show();
                    }
                });
    }
}
