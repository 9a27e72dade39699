/*
 * Robolectric tests for the post detail screen, opened with post_id and data_type extras for a
 * post Bob made on the stub server. open() waits until loadingView is GONE. The tests then check
 * the header fields, the comment list, likes, sending a comment, sharing and the error paths.
 * Signed-in tests call signIn before open(), because the screen decides sign-in and like state
 * when it loads.
 */
package com.jalrezo.llq.osc.ui.community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.hzllq.app.R;
import com.jalrezo.llq.osc.ui.activity.PostDetailActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.Forum;
import stubserver.Users;

public class PostDetailActivityTest extends ForumTestBase {

    /**
     * Both extras are needed. Without them the activity finishes with a parameter-error toast, as
     * the last test shows.
     */
    private PostDetailActivity open(int id, String dataType) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PostDetailActivity.class)
                .putExtra("post_id", id).putExtra("data_type", dataType);
        PostDetailActivity a = Robolectric.buildActivity(PostDetailActivity.class, intent).setup().get();
        waitFor(() -> a.loadingView.getVisibility() == View.GONE);
        return a;
    }

    /**
     * Type id 2 is shown as "求助问答". The post is made by someone other than the signed-in user, so
     * liking and commenting act on another person's post.
     */
    private Forum.Post postByOther() {
        Users.User bob = server.users.add("bob", "pw", "");
        return server.forum.addPost(bob, 2, "盒子卡顿", "怎么办", "", "FXM-1");
    }

    @Test
    public void showsThePostAndItsComments() {
        Forum.Post post = postByOther();
        // The comment is added straight to the stub's list before the screen opens, so it arrives
        // with the first load.
        post.comments.add(stubserver.StubServer.map("id", 9, "content", "重启试试", "user", "13900001111",
                "user_pic", "", "created_at", "2024-01-01 10:00:00"));
        PostDetailActivity a = open(post.id, "post");
        assertEquals("盒子卡顿", a.tvTitle.getText().toString());
        assertEquals("bob", a.tvUserName.getText().toString());
        assertEquals("求助问答", a.tvCategory.getText().toString());
        assertEquals("FXM-1", a.tvFxmCode.getText().toString());
        assertEquals("1条", a.tvCommentTotal.getText().toString());
        View comment = row(a.rvComments, 0);
        // The phone-number user name is masked: the first three and last four digits stay, so
        // "13900001111" becomes "139****1111".
        assertEquals("139****1111", ((TextView) comment.findViewById(R.id.tvUserName)).getText().toString());
        assertEquals("重启试试", ((TextView) comment.findViewById(R.id.tvContent)).getText().toString());
        // With no likes, the count label shows the word "点赞" in place of a zero.
        assertEquals("点赞", a.tvLikeCount.getText().toString());
    }

    @Test
    public void aSignedInUserLikesAndUnlikes() throws Exception {
        Users.User alice = signIn("alice");
        Forum.Post post = postByOther();
        PostDetailActivity a = open(post.id, "post");
        a.btnLike.performClick();
        waitFor(() -> a.isLiked);
        // The like goes to the server, as the check on post.likes shows. A second click removes
        // it, and the label goes back to the word at zero.
        assertEquals("1", a.tvLikeCount.getText().toString());
        assertTrue(post.likes.contains(alice.id));
        a.btnLike.performClick();
        waitFor(() -> !a.isLiked);
        assertEquals("点赞", a.tvLikeCount.getText().toString());
        assertTrue(post.likes.isEmpty());
    }

    @Test
    public void aCommentShowsAtOnceAndIsSentOnce() throws Exception {
        signIn("alice");
        Forum.Post post = postByOther();
        PostDetailActivity a = open(post.id, "post");
        assertEquals(View.VISIBLE, a.emptyComments.getVisibility());
        a.etComment.setText("我也遇到了");
        // Two quick clicks must still produce one comment. The final check on post.comments proves
        // that only one request reached the server.
        a.btnSend.performClick();
        a.btnSend.performClick();
        waitFor(() -> a.comments.size() == 1);
        assertEquals("我也遇到了", a.comments.get(0).content);
        assertEquals("alice", a.comments.get(0).userName);
        assertEquals("1条", a.tvCommentTotal.getText().toString());
        assertEquals(View.GONE, a.emptyComments.getVisibility());
        // After a send the comment is added to the list at once, and the input is cleared, the
        // count updated and the empty view hidden.
        assertEquals("", a.etComment.getText().toString());
        assertEquals(1, post.comments.size());
    }

    @Test
    public void aHardwareEnterSendsTheCommentOnce() throws Exception {
        signIn("alice");
        Forum.Post post = postByOther();
        PostDetailActivity a = open(post.id, "post");
        a.etComment.setText("回车发送");
        // Enter is sent on key-down. The key-up that follows must not send a second time, and
        // waitForReplies lets any such request finish before the count is checked.
        a.etComment.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        waitFor(() -> a.comments.size() == 1);
        a.etComment.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        waitForReplies();
        assertEquals("评论成功", ShadowToast.getTextOfLatestToast());
        assertEquals(1, post.comments.size());
    }

    @Test
    public void sharingOffersThePostTitle() {
        PostDetailActivity a = open(postByOther().id, "post");
        a.btnShare.performClick();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The share chooser wraps a send intent whose text puts the post title in 【】 followed by a
        // fixed suffix.
        assertEquals("【盒子卡顿】来自社区分享", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void signedOutUseAndBadInputShowTheMessages() {
        Forum.Post post = postByOther();
        PostDetailActivity a = open(post.id, "post");
        // The empty-input check runs before the login check, so an empty send shows the content
        // prompt and a non-empty one shows the login prompt.
        a.btnSend.performClick();
        assertEquals("请输入评论内容", ShadowToast.getTextOfLatestToast());
        a.etComment.setText("hi");
        a.btnSend.performClick();
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        a.btnLike.performClick();
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        assertTrue(post.comments.isEmpty());

        // An unknown id shows a toast but leaves the screen open, unlike a missing extra, which
        // finishes it.
        PostDetailActivity missing = open(9999, "post");
        waitFor(() -> "帖子不存在".equals(ShadowToast.getTextOfLatestToast()));
        // With no extras at all, the activity refuses to load and finishes during setup.
        PostDetailActivity bad = Robolectric.buildActivity(PostDetailActivity.class).setup().get();
        assertTrue(bad.isFinishing());
        assertEquals("参数错误", ShadowToast.getTextOfLatestToast());
        assertFalse(missing.isFinishing());
    }
}
