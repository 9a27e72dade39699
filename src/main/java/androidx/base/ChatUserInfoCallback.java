/*
 * Handles the reply to a user-info request from the chat room; through ApiRequest it runs on the
 * main thread.
 */
package androidx.base;

import com.jalrezo.llq.osc.beanry.ReUserBean;
import com.jalrezo.llq.osc.ui.activity.ChatRoomActivity;

import org.json.JSONObject;

/** The chat room's user-info reply: shows the user's current points and keeps them in the stored user. */
public class ChatUserInfoCallback extends StringCallback {
    public final ChatRoomActivity activity;

    public ChatUserInfoCallback(ChatRoomActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(ApiResponse<String> response) {
        try {
            JSONObject json = new JSONObject(CryptoUtils.decrypt(response.body));
            JSONObject info = json.optJSONObject("msg");
            // A non-200 code or a missing msg object ends here with no message, and the shown
            // points stay as they were.
            if (json.optInt("code") != 200 || info == null) return;
            // A missing fen reads as 0, and that 0 is shown and stored.
            int fen = info.optInt("fen");
            ChatRoomActivity.updatePoints(activity, fen);
            ReUserBean user = UserService.getUser("");
            if (user != null && user.msg != null && user.msg.info != null) {
                user.msg.info.fen = fen;
                UserService.saveUser(user);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Network errors are ignored, so the screen keeps its last known points.
     */
    @Override
    public void onError(ApiResponse<String> response) {
    }
}
