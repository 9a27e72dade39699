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
public class zd implements View.OnClickListener {
    public final ChatRoomActivity activity;
    public final EditText input;
    public final Dialog dialog;

    public zd(ChatRoomActivity activity, EditText input, Dialog dialog) {
        this.activity = activity;
        this.input = input;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        String name = input.getText().toString().trim();
        if (name.isEmpty()) {
            Toast.makeText(activity, "请输入昵称", Toast.LENGTH_SHORT).show();
            return;
        }
        for (String word : ChatRoomActivity.SENSITIVE_WORDS) {
            if (name.toLowerCase().contains(word.toLowerCase())) {
                Toast.makeText(activity, "昵称不能包含\"" + word + "\"", Toast.LENGTH_SHORT).show();
                return;
            }
        }
        if (name.matches("\\d{11}")) {
            Toast.makeText(activity, "昵称不能是手机号码", Toast.LENGTH_SHORT).show();
            return;
        }
        ReUserBean user = ef0.e("");
        if (user == null || user.msg == null || !d81.a(user.msg.token)) {
            Toast.makeText(activity, "请先登录", Toast.LENGTH_SHORT).show();
            return;
        }
        new up0<String>(d81.f("update_nickname"))
                .params("token", user.msg.token)
                .params("nickname", name)
                .execute(new t41() {
                    @Override
                    public void a(yv0<String> response) {
                        try {
                            JSONObject json = new JSONObject(b8.a(response.a));
                            if (json.optInt("code") != 200) {
                                Toast.makeText(activity, json.optString("msg", "修改失败"), Toast.LENGTH_SHORT).show();
                                return;
                            }
                            user.msg.info.name = name;
                            ef0.i(user);
                            dialog.dismiss();
                            Toast.makeText(activity, "昵称修改成功", Toast.LENGTH_SHORT).show();
                        } catch (Exception e) {
                            Toast.makeText(activity, "修改失败", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void b(yv0<String> response) {
                        Toast.makeText(activity, "网络错误", Toast.LENGTH_SHORT).show();
                    }
                });
    }
}
