package androidx.base;

import com.jalrezo.llq.osc.beanry.ReUserBean;
import com.jalrezo.llq.osc.ui.activity.ChatRoomActivity;

import org.json.JSONObject;

/** The chat room's user-info reply: shows the user's current points and keeps them in the stored user. */
public class se extends t41 {
    public final ChatRoomActivity activity;

    public se(ChatRoomActivity activity) {
        this.activity = activity;
    }

    @Override
    public void a(yv0<String> response) {
        try {
            JSONObject json = new JSONObject(b8.a(response.a));
            JSONObject info = json.optJSONObject("msg");
            if (json.optInt("code") != 200 || info == null) return;
            int fen = info.optInt("fen");
            ChatRoomActivity.updatePoints(activity, fen);
            ReUserBean user = ef0.e("");
            if (user != null && user.msg != null && user.msg.info != null) {
                user.msg.info.fen = fen;
                ef0.i(user);
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void b(yv0<String> response) {
    }
}
