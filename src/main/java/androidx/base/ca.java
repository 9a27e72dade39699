/*
 * Routes a click to one of three screens by the kind its constructor chose. The chat path trims
 * the input and refuses empty text. It then sends through ChatRoomActivity.sendMessage with the
 * stored user, and opens phone login instead when no token is stored.
 */
package androidx.base;

import android.view.View;

import com.jalrezo.llq.osc.ui.activity.BindPhoneActivity;
import com.jalrezo.llq.osc.ui.activity.CommunityActivity;
import android.content.Intent;
import android.widget.Toast;
import com.jalrezo.llq.osc.beanry.ReUserBean;
import com.jalrezo.llq.osc.ui.activity.ChatRoomActivity;
import com.jalrezo.llq.osc.ui.activity.PhoneLoginActivity;

/** A click listener that several screens build under this name; each constructor is one screen's. */
public class ca implements View.OnClickListener {
    /**
     * Fixed by the constructor; it picks the branch in onClick and how target is cast.
     */
    public final int kind;
    public final Object target;

    /** The community search's clear button: clears the keyword and reloads. */
    public ca(CommunityActivity activity) {
        kind = 0;
        target = activity;
    }

    /** Closes the bind-phone page. */
    public ca(BindPhoneActivity activity) {
        kind = 1;
        target = activity;
    }

    /** The chat room's send button: a non-empty text from a signed-in user is sent; else it asks to sign in. */
    public ca(ChatRoomActivity activity) {
        kind = 2;
        target = activity;
    }

    @Override
    public void onClick(View v) {
        switch (kind) {
            case 0:
                CommunityActivity community = (CommunityActivity) target;
                // The keyword, page and hasMore are all reset before loadPosts(true) is called, so
                // that call sees an empty keyword and page 1.
                community.searchInput.setText("");
                community.searchKeyword = "";
                community.page = 1;
                community.hasMore = true;
                community.loadPosts(true);
                break;
            case 1:
                ((BindPhoneActivity) target).finish();
                break;
            case 2:
                send((ChatRoomActivity) target);
                break;
        }
    }

    private static void send(ChatRoomActivity activity) {
        // Because of the trim, a message of only spaces counts as empty.
        String content = activity.inputEditText.getText().toString().trim();
        if (content.isEmpty()) {
            Toast.makeText(activity, "请输入消息内容", Toast.LENGTH_SHORT).show();
            return;
        }
        ReUserBean user = UserService.getUser("");
        if (user == null || user.msg == null || !ApiUtils.isNotEmpty(user.msg.token)) {
            Toast.makeText(activity, "请先登录", Toast.LENGTH_SHORT).show();
            // Besides showing the toast, this path opens the login screen and does not clear the
            // typed input.
            activity.startActivity(new Intent(activity, PhoneLoginActivity.class));
            return;
        }
        // The stored user is passed along, so sendMessage gets the same token that was just
        // checked.
        activity.sendMessage(content, user);
    }
}
