/*
 * Hosts CommunityFragment in ForumTestBase.Host and checks it against the forum stub server. It
 * covers row contents, search, category chips, pull to refresh and paging, the detail fragment
 * that a row opens in the same container, the editor round trip, and failed or non-JSON replies.
 * openTab() commits the fragment at once and waits for the first load, so each test starts from a
 * loaded list. Later actions are followed by waitFor on the fragment's posts and loading fields.
 * Share codes and posts share one list and are told apart by dataType.
 */
package com.jalrezo.llq.osc.ui.community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.base.ApiConfig;

import com.hzllq.app.R;
import com.jalrezo.llq.osc.ui.activity.PostCreateActivity;
import com.jalrezo.llq.osc.ui.fragment.BBSDetailFragment;
import com.jalrezo.llq.osc.ui.fragment.CommunityFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import stubserver.Forum;
import stubserver.Users;

public class CommunityFragmentTest extends ForumTestBase {
    /**
     * Set by openTab; tests read it for the clipboard, started intents and fragment lookups.
     */
    private Host host;

    private CommunityFragment openTab() {
        host = Robolectric.buildActivity(Host.class).setup().get();
        CommunityFragment tab = new CommunityFragment();
        host.getSupportFragmentManager().beginTransaction().add(R.id.fragmentContainer, tab).commitNow();
        // Waits both for loading to be false and for the loading view to be gone, so the data and
        // the view state are both final.
        waitFor(() -> !tab.loading && tab.loadingState.getVisibility() == View.GONE);
        return tab;
    }

    private static List<String> titles(CommunityFragment tab) {
        List<String> titles = new ArrayList<>();
        // Share code items are named by appName and posts by title, so one list can compare both
        // kinds.
        for (CommunityFragment.PostItem p : tab.posts) titles.add("fxm".equals(p.dataType) ? p.appName : p.title);
        return titles;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsPostsAndShareCodesWithAuthorsImagesAndCounts() {
        // Alice's account is phone-shaped; her row masks the middle four digits of her name.
        Users.User alice = server.users.add("13812345678", "pw", "13812345678");
        Users.User bob = server.users.add("bob", "pw", "");
        alice.pic = "/upload/alice.png";
        Forum.Post post = server.forum.addPost(alice, 1, "新手报到", "大家好", server.url() + "/a.jpg", "");
        post.likes.add(bob.id);
        server.forum.addShareCode(bob, "影视仓", "CODE-123", "2.1", "多线路");

        CommunityFragment tab = openTab();
        // Newest first: the share code was added after the post, so it comes first.
        assertEquals(List.of("影视仓", "新手报到"), titles(tab));
        assertEquals(4, tab.categoryContainer.getChildCount());
        View code = row(tab.recyclerView, 0);
        assertEquals("bob", text(code, R.id.tvUserName));
        // The version is shown with a V in front.
        assertEquals("V2.1", text(code, R.id.tvVersion));
        assertEquals("CODE-123", text(code, R.id.tvShareCode));
        View row = row(tab.recyclerView, 1);
        assertEquals("138****5678", text(row, R.id.tvUserName));
        assertEquals(View.VISIBLE, row.findViewById(R.id.ivAvatar).getVisibility());
        assertEquals("综合讨论", text(row, R.id.tvCategory));
        assertEquals("1", text(row, R.id.tvLikeCount));
        assertEquals(View.VISIBLE, row.findViewById(R.id.imageContainer).getVisibility());
    }

    @Test
    public void searchCategoryAndPullToRefreshChangeTheList() throws Exception {
        Users.User alice = server.users.add("alice", "pw", "");
        server.forum.addPost(alice, 1, "电视直播源", "求分享", "", "");
        server.forum.addPost(alice, 2, "盒子卡顿", "怎么办", "", "");
        CommunityFragment tab = openTab();
        assertEquals(2, tab.posts.size());

        tab.searchInput.setText("盒子");
        tab.searchInput.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> tab.posts.size() == 1 && !tab.loading);
        assertEquals(List.of("盒子卡顿"), titles(tab));
        tab.searchClearButton.performClick();
        waitFor(() -> tab.posts.size() == 2 && !tab.loading);

        // Chip 1 shows category 1 only, and chip 0 shows every category again.
        tab.categoryContainer.getChildAt(1).performClick();
        waitFor(() -> tab.posts.size() == 1 && !tab.loading);
        assertEquals(List.of("电视直播源"), titles(tab));
        tab.categoryContainer.getChildAt(0).performClick();
        waitFor(() -> tab.posts.size() == 2 && !tab.loading);

        // This post is added on the server after the load, so only the pull brings it in, at the
        // top.
        server.forum.addPost(alice, 3, "新帖子", "刚发的", "", "");
        pull(tab.swipeRefresh);
        waitFor(() -> tab.posts.size() == 3);
        assertEquals("新帖子", tab.posts.get(0).title);
        // The refresh indicator is turned off once the reply lands.
        assertFalse(tab.swipeRefresh.isRefreshing());
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPages() {
        Users.User alice = server.users.add("alice", "pw", "");
        // 25 posts come in pages of 10, 10 and 5. The loop ends when hasMore turns false, or after
        // at most 20 rounds.
        for (int i = 1; i <= 25; i++) server.forum.addPost(alice, 1, "帖子" + i, "", "", "");
        CommunityFragment tab = openTab();
        assertEquals(10, tab.posts.size());
        for (int i = 0; i < 20 && tab.hasMore; i++) {
            row(tab.recyclerView, tab.adapter.getItemCount() - 1);
            waitFor(() -> !tab.loading);
            settle();
        }
        assertEquals(25, tab.posts.size());
        // The oldest post ends up last.
        assertEquals("帖子1", tab.posts.get(24).title);
    }

    @Test
    public void copyingAShareCodePutsItOnTheClipboard() {
        server.forum.addShareCode(server.users.add("bob", "pw", ""), "影视仓", "CODE-123", "2.1", "");
        CommunityFragment tab = openTab();
        row(tab.recyclerView, 0).findViewById(R.id.btnCopy).performClick();
        ClipboardManager clipboard = (ClipboardManager) host.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("CODE-123", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("已复制到剪贴板", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tappingARowOpensItsDetailOverTheList() {
        Users.User alice = server.users.add("alice", "pw", "");
        Forum.Post post = server.forum.addPost(alice, 1, "新手报到", "大家好，我是新人", "", "");
        post.comments.add(stubserver.StubServer.map("id", 99, "content", "欢迎", "user", "bob", "user_pic", "",
                "created_at", "2024-01-01 10:00:00"));
        CommunityFragment tab = openTab();
        row(tab.recyclerView, 0).performClick();
        // The tap replaces the list in fragmentContainer with the detail. Running the pending
        // transactions lets findFragmentById return it.
        host.getSupportFragmentManager().executePendingTransactions();
        BBSDetailFragment detail = (BBSDetailFragment) host.getSupportFragmentManager()
                .findFragmentById(R.id.fragmentContainer);
        // The title is there as soon as the detail shows; the content and the comment total are
        // checked after the comment has loaded.
        assertEquals("新手报到", detail.tvTitle.getText().toString());
        waitFor(() -> detail.comments.size() == 1);
        assertEquals("大家好，我是新人", detail.tvContent.getText().toString());
        assertEquals("1条", detail.tvCommentTotal.getText().toString());
        // The back icon pops the detail, and the list fragment is in the container again.
        detail.rootView.findViewById(R.id.ivBack).performClick();
        host.getSupportFragmentManager().executePendingTransactions();
        assertTrue(host.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof CommunityFragment);
    }

    @Test
    public void inTheTabsDetailASignedInUserLikesCommentsAndShares() throws Exception {
        Users.User alice = signIn("alice");
        Forum.Post post = server.forum.addPost(server.users.add("bob", "pw", ""), 1, "新手报到", "", "", "");
        CommunityFragment tab = openTab();
        row(tab.recyclerView, 0).performClick();
        host.getSupportFragmentManager().executePendingTransactions();
        BBSDetailFragment detail = (BBSDetailFragment) host.getSupportFragmentManager()
                .findFragmentById(R.id.fragmentContainer);
        waitFor(() -> detail.rootView.findViewById(R.id.loadingState).getVisibility() == View.GONE);

        detail.rootView.findViewById(R.id.btnLike).performClick();
        waitFor(() -> detail.isLiked);
        assertEquals("1", detail.tvLikeCount.getText().toString());
        // A second tap takes the like back, both on screen and on the server.
        detail.rootView.findViewById(R.id.btnLike).performClick();
        waitFor(() -> !detail.isLiked);
        assertTrue(post.likes.isEmpty());

        detail.etComment.setText("欢迎");
        detail.btnSend.performClick();
        waitFor(() -> detail.comments.size() == 1);
        assertEquals("欢迎", text(row(detail.rvComments, 0), R.id.tvContent));
        assertEquals("1条", detail.tvCommentTotal.getText().toString());
        // The server stored the comment under alice's name, the user that signIn saved.
        assertEquals(alice.name, post.comments.get(0).get("user"));

        detail.rootView.findViewById(R.id.btnShare).performClick();
        Intent send = shadowOf(host).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("【新手报到】来自社区分享", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aNewPostShowsInTheListOnReturnFromTheEditor() throws Exception {
        signIn("alice");
        CommunityFragment tab = openTab();
        assertTrue(tab.posts.isEmpty());
        tab.rootView.findViewById(R.id.btnPost).performClick();
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(PostCreateActivity.class.getName(), started.getComponent().getClassName());

        // The started intent is built into a real editor so the whole flow runs. Its type spinner
        // must fill with three entries before submit.
        PostCreateActivity editor = Robolectric.buildActivity(PostCreateActivity.class, started).setup().get();
        waitFor(() -> editor.typeSpinner.getCount() == 3);
        editor.titleInput.setText("第一帖");
        editor.contentInput.setText("内容");
        editor.submitButton.performClick();
        waitFor(editor::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());

        // Delivering the result to the host is what makes the tab reload and show the new post.
        shadowOf(host).receiveResult(started, Activity.RESULT_OK, null);
        waitFor(() -> tab.posts.size() == 1);
        assertEquals("第一帖", tab.posts.get(0).title);
    }

    @Test
    public void aFailedRefreshLetsTheNextLoadRun() {
        // Saves the base URL so it can be put back once the failure has been seen.
        String up = ApiConfig.baseUrl;
        // Points the API at an address the test expects to fail.
        ApiConfig.baseUrl = "http://127.0.0.1:1";
        CommunityFragment tab = openTab();
        assertEquals("加载失败，请检查网络", tab.emptyText.getText().toString());
        // loading is cleared after the failure, and that is what lets the next load start.
        assertFalse(tab.loading);

        server.forum.addPost(server.users.add("alice", "pw", ""), 1, "恢复了", "", "", "");
        ApiConfig.baseUrl = up;
        // An empty search runs a fresh load of the whole list.
        tab.searchInput.setText("");
        tab.searchInput.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> tab.posts.size() == 1);
        assertEquals(View.VISIBLE, tab.swipeRefresh.getVisibility());
    }

    @Test
    public void aCategoryTapWhileTheNextPageLoadsShowsOnlyThatCategory() {
        Users.User alice = server.users.add("alice", "pw", "");
        for (int i = 1; i <= 15; i++) server.forum.addPost(alice, 1, "综合" + i, "", "", "");
        for (int i = 1; i <= 12; i++) server.forum.addPost(alice, 2, "求助" + i, "", "", "");
        CommunityFragment tab = openTab();
        // Laying out the last row starts loading page 2, and the category tap comes before that
        // reply.
        row(tab.recyclerView, tab.adapter.getItemCount() - 1);
        assertTrue(tab.loading);
        tab.categoryContainer.getChildAt(1).performClick();
        // Lets both replies land. The reply for the old filter must not add its rows to the new
        // category's list.
        waitForReplies();
        assertEquals(10, tab.posts.size());
        for (String t : titles(tab)) assertTrue(t, t.startsWith("综合"));
        // The fragment's page counter stands at 2 after the category's first page of 10.
        assertEquals(2, tab.page);
    }

    @Test
    public void aReplyThatIsNotJsonShowsTheLoadError() {
        // Replaces the bbs_list action so the server answers with HTML instead of JSON.
        server.acts.put("bbs_list", req -> "<html>busy</html>");
        CommunityFragment tab = openTab();
        assertEquals(View.VISIBLE, tab.emptyState.getVisibility());
        // A reply that fails to parse shows the shorter error text, unlike the network failure
        // above.
        assertEquals("加载失败", tab.emptyText.getText().toString());
    }
}
