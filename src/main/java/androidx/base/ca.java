package androidx.base;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.jalrezo.llq.osc.beanry.ReUserBean;
import com.jalrezo.llq.osc.ui.activity.ChatRoomActivity;
import com.jalrezo.llq.osc.ui.activity.PhoneLoginActivity;

/** The chat room's send button: a non-empty text from a signed-in user is sent; else it asks to sign in. */
public class ca implements View.OnClickListener {
    public final ChatRoomActivity activity;

    public ca(ChatRoomActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        String content = activity.inputEditText.getText().toString().trim();
        if (content.isEmpty()) {
            Toast.makeText(activity, "请输入消息内容", Toast.LENGTH_SHORT).show();
            return;
        }
        ReUserBean user = ef0.e("");
        if (user == null || user.msg == null || !d81.a(user.msg.token)) {
            Toast.makeText(activity, "请先登录", Toast.LENGTH_SHORT).show();
            activity.startActivity(new Intent(activity, PhoneLoginActivity.class));
            return;
        }
        activity.sendMessage(content, user);
    }
}
