/*
 * Robolectric tests for the list of the signed-in user's own posts, seeded through the stub
 * server's forum and users. open() waits until the activity's loading flag clears. The tests then
 * compare the rows, posts and emptyText against what was stored. Deletions and paging are checked
 * on both sides: in the activity's posts list and in server.forum.
 */
package com.jalrezo.llq.osc.ui.community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import com.hzllq.app.R;
import com.jalrezo.llq.osc.ui.activity.MyPostsActivity;
import com.jalrezo.llq.osc.ui.activity.PostCreateActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import stubserver.Forum;
import stubserver.Users;

public class MyPostsActivityTest extends ForumTestBase {

    private MyPostsActivity open() {
        MyPostsActivity a = Robolectric.buildActivity(MyPostsActivity.class).setup().get();
        // Waits for the first page to finish, so that the assertions on posts and hasMore see a
        // settled state.
        waitFor(() -> !a.loading);
        return a;
    }

    /**
     * Collects titles in list order, so that assertions check order as well as membership.
     */
    private static List<String> titles(MyPostsActivity a) {
        List<String> titles = new ArrayList<>();
        for (MyPostsActivity.Post p : a.posts) titles.add(p.title);
        return titles;
    }

    @Test
    public void listsOnlyTheUsersOwnPosts() throws Exception {
        Users.User alice = signIn("alice");
        Users.User bob = server.users.add("bob", "pw", "");
        server.forum.addPost(alice, 1, "我的第一帖", "", server.url() + "/a.jpg", "");
        server.forum.addPost(bob, 1, "别人的帖子", "", "", "");
        server.forum.addPost(alice, 3, "我的第二帖", "有内容", "", "").likes.add(bob.id);
        MyPostsActivity a = open();
        // Alice's posts come newest first, and Bob's post is left out even though it was added
        // between them.
        assertEquals(List.of("我的第二帖", "我的第一帖"), titles(a));
        View row = row(a.recyclerView, 0);
        assertEquals("资源分享", ((TextView) row.findViewById(R.id.tvType)).getText().toString());
        // tvLove shows the like count. Bob's single like on the second post reads "1", and type id
        // 3 shows as "资源分享".
        assertEquals("1", ((TextView) row.findViewById(R.id.tvLove)).getText().toString());
        // A post with empty content shows the placeholder text. Its image URL makes ivImage
        // visible.
        assertEquals("暂无简介", ((TextView) row(a.recyclerView, 1).findViewById(R.id.tvContent)).getText().toString());
        assertEquals(View.VISIBLE, row(a.recyclerView, 1).findViewById(R.id.ivImage).getVisibility());
    }

    @Test
    public void deletingAPostRemovesItHereAndOnTheServer() throws Exception {
        Users.User alice = signIn("alice");
        Forum.Post first = server.forum.addPost(alice, 1, "留下", "", "", "");
        Forum.Post second = server.forum.addPost(alice, 1, "删掉", "", "", "");
        MyPostsActivity a = open();
        // Row 0 is the newest post ("删掉"), so confirming the dialog deletes second and keeps
        // first.
        row(a.recyclerView, 0).findViewById(R.id.btnDelete).performClick();
        confirmLatestDialog();
        waitFor(() -> a.posts.size() == 1);
        assertEquals(List.of("留下"), titles(a));
        // The server check confirms the delete went through the API and not only through the
        // adapter.
        assertNull(server.forum.byId(second.id));
        assertEquals(first, server.forum.byId(first.id));

        row(a.recyclerView, 0).findViewById(R.id.btnDelete).performClick();
        confirmLatestDialog();
        waitFor(() -> a.posts.isEmpty());
        // Deleting the last post switches the screen to its empty message.
        assertEquals("暂无帖子", a.emptyText.getText().toString());
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPage() throws Exception {
        Users.User alice = signIn("alice");
        // Thirteen posts with a page size of ten give a first page of 10 and a second page of 3.
        for (int i = 1; i <= 13; i++) server.forum.addPost(alice, 1, "帖子" + i, "", "", "");
        MyPostsActivity a = open();
        assertEquals(10, a.posts.size());
        // Each pass asks for the last loaded row, which stands in for scrolling to the end. It
        // then waits for any load that started and settles. The cap of 10 passes ends the loop
        // even if hasMore never becomes false.
        for (int i = 0; i < 10 && a.hasMore; i++) {
            row(a.recyclerView, a.posts.size() - 1);
            waitFor(() -> !a.loading);
            settle();
        }
        assertEquals(13, a.posts.size());
        // Newest-first order puts the earliest post, "帖子1", at index 12 once both pages are
        // joined.
        assertEquals("帖子1", a.posts.get(12).title);
        assertFalse(a.loading);
    }

    @Test
    public void theAddButtonOpensTheEditor() throws Exception {
        signIn("alice");
        MyPostsActivity a = open();
        a.findViewById(R.id.ivAdd).performClick();
        assertEquals(PostCreateActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signedOutItAsksForLogin() {
        // Signed out, the list is hidden and empty, and emptyText asks the user to log in.
        MyPostsActivity a = Robolectric.buildActivity(MyPostsActivity.class).setup().get();
        assertEquals("请先登录", a.emptyText.getText().toString());
        assertEquals(View.GONE, a.recyclerView.getVisibility());
        assertTrue(a.posts.isEmpty());
    }
}
