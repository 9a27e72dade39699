/*
 * Robolectric tests for the feedback screen, run against the stub server that ForumTestBase
 * provides through server, signIn and its wait helpers. Each test signs in, opens the activity
 * with open(), and drives it with submit(), which fills and confirms the new-feedback dialog. It
 * then checks both the activity's own list and labels and the stub's server.forum.feedback list.
 * open() must come after signIn, because the screen reads the signed-in state when it is created.
 */
package com.jalrezo.llq.osc.ui.community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.hzllq.app.R;
import com.jalrezo.llq.osc.ui.activity.MyFeedbackActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.Forum;
import stubserver.Users;

public class MyFeedbackActivityTest extends ForumTestBase {

    /**
     * Builds and starts the activity, then blocks until loadingView is GONE, so callers always see
     * the first load finished before they read feedbacks or labels.
     */
    private MyFeedbackActivity open() {
        MyFeedbackActivity a = Robolectric.buildActivity(MyFeedbackActivity.class).setup().get();
        waitFor(() -> a.loadingView.getVisibility() == View.GONE);
        return a;
    }

    private static String text(TextView view) {
        return view.getText().toString();
    }

    /**
     * Clicking btnSubmit opens a dialog, and the latest AlertDialog is taken to be that dialog.
     * The Spinner index chooses the feedback type and the EditText holds the text. The dialog's
     * confirm button then sends it, so the call returns before the server replies and callers must
     * waitFor the list.
     */
    private void submit(MyFeedbackActivity a, int type, String content) {
        a.findViewById(R.id.btnSubmit).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        find(dialog.getWindow().getDecorView(), Spinner.class).setSelection(type);
        find(dialog.getWindow().getDecorView(), EditText.class).setText(content);
        confirmLatestDialog();
    }

    @Test
    public void submittedFeedbackIsListed() throws Exception {
        Users.User alice = signIn("alice");
        MyFeedbackActivity a = open();
        assertEquals("暂无反馈", text(a.emptyText));
        // Spinner index 1 is stored on the server as the type string "问题反馈", as the assertion on
        // saved.type below checks.
        submit(a, 1, "播放时卡顿");
        waitFor(() -> a.feedbacks.size() == 1);
        Forum.Feedback saved = server.forum.feedback.get(0);
        assertEquals(alice.id, saved.userId);
        assertEquals("问题反馈", saved.type);
        View row = row(a.recyclerView, 0);
        assertEquals("播放时卡顿", text(row.findViewById(R.id.tvContent)));
        assertEquals("待回复", text(row.findViewById(R.id.tvStatus)));
        // The filter labels carry a live count, so after one submission the all tab reads "全部 1".
        assertEquals("全部 1", text(a.filterAll));
    }

    @Test
    public void theTabsListAllUnrepliedAndReplied() throws Exception {
        signIn("alice");
        MyFeedbackActivity a = open();
        submit(a, 0, "加个夜间模式");
        waitFor(() -> a.feedbacks.size() == 1);
        submit(a, 1, "闪退");
        waitFor(() -> a.feedbacks.size() == 2);
        // Replies to the second submission ("闪退") on the stub server only, so the app sees the
        // reply only on its next reload, which the filter click below triggers.
        server.forum.reply(server.forum.feedback.get(1).id, "已修复");

        a.filterReplied.performClick();
        // The wait covers both the list size and the label, because the count on the tab can
        // update separately from the list.
        waitFor(() -> a.feedbacks.size() == 1 && "已回复 1".equals(text(a.filterReplied)));
        View row = row(a.recyclerView, 0);
        assertEquals("已修复", text(row.findViewById(R.id.tvReply)));
        assertEquals(View.VISIBLE, row.findViewById(R.id.llReply).getVisibility());
        a.filterUnreplied.performClick();
        waitFor(() -> a.feedbacks.size() == 1 && "加个夜间模式".equals(a.feedbacks.get(0).content));
        assertEquals("待回复 1", text(a.filterUnreplied));
        a.filterAll.performClick();
        waitFor(() -> a.feedbacks.size() == 2);
        assertEquals("全部 2", text(a.filterAll));
    }

    @Test
    public void deletingFeedbackRemovesIt() throws Exception {
        signIn("alice");
        MyFeedbackActivity a = open();
        submit(a, 0, "建议一");
        waitFor(() -> a.feedbacks.size() == 1);
        row(a.recyclerView, 0).findViewById(R.id.ivDelete).performClick();
        confirmLatestDialog();
        waitFor(() -> a.feedbacks.isEmpty() && "暂无反馈".equals(text(a.emptyText)));
        assertTrue(server.forum.feedback.isEmpty());
        assertEquals("全部 0", text(a.filterAll));
    }

    @Test
    public void emptyFeedbackAndSignedOutUseShowTheMessages() throws Exception {
        // Built without open(), because a signed-out screen is checked straight after setup for
        // its login message and no load is awaited.
        MyFeedbackActivity out = Robolectric.buildActivity(MyFeedbackActivity.class).setup().get();
        assertEquals("请先登录", text(out.emptyText));

        signIn("alice");
        MyFeedbackActivity a = open();
        // Content of only spaces counts as empty. A toast refuses it and no feedback reaches the
        // server.
        submit(a, 0, "  ");
        assertEquals("请输入反馈内容", ShadowToast.getTextOfLatestToast());
        assertTrue(server.forum.feedback.isEmpty());
    }
}
