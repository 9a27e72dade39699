/*
 * Runs the stand-alone community screen against the forum stub server. Each test seeds users,
 * posts and share codes on the server, opens CommunityActivity and waits for its loading flag to
 * clear. Paging is driven by laying out the last row, which starts the next page load, and then
 * waiting and settling the looper. Search, category chips, card actions and the bottom bar are
 * checked through the posts list, the clipboard and the intents the screen starts.
 */
package com.jalrezo.llq.osc.ui.community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.hzllq.app.R;
import com.jalrezo.llq.osc.ui.activity.CommunityActivity;
import com.jalrezo.llq.osc.ui.activity.PhoneLoginActivity;
import com.jalrezo.llq.osc.ui.activity.PostDetailActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import stubserver.Forum;
import stubserver.Users;

public class CommunityActivityTest extends ForumTestBase {

    private CommunityActivity open() {
        CommunityActivity a = Robolectric.buildActivity(CommunityActivity.class).setup().get();
        // Returns only after the first load has finished, so posts holds the first page.
        waitFor(() -> !a.loading);
        return a;
    }

    @Test
    public void theStandAloneScreenListsSearchesFiltersAndPages() throws Exception {
        Users.User alice = server.users.add("alice", "pw", "");
        for (int i = 1; i <= 11; i++) server.forum.addPost(alice, 1, "帖子" + i, "", "", "");
        server.forum.addPost(alice, 2, "盒子卡顿", "", "", "");
        server.forum.addShareCode(alice, "影视仓", "CODE-1", "1.0", "");
        CommunityActivity a = open();
        // The first page holds 10 of the 13 items.
        assertEquals(10, a.posts.size());
        assertEquals(5, a.categoryContainer.getChildCount());
        // Each round lays out the last row to start the next page. The loop stops once hasMore is
        // false, or after five rounds.
        for (int i = 0; i < 5 && a.hasMore; i++) {
            row(a.recyclerView, a.posts.size() - 1);
            waitFor(() -> !a.loading);
            settle();
        }
        // Eleven posts, one help post and one share code give 13 items in the full list.
        assertEquals(13, a.posts.size());

        a.searchInput.setText("卡顿");
        a.searchInput.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> a.posts.size() == 1 && !a.loading);
        View card = row(a.recyclerView, 0);
        assertEquals("求助问答", ((TextView) card.findViewById(R.id.tvCategory)).getText().toString());
        waitFor(() -> !a.loading);
        a.searchClearButton.performClick();
        waitFor(() -> a.posts.size() >= 10 && !a.loading);

        // Chip 4 filters to share codes, whose items carry dataType "fxm".
        a.categoryContainer.getChildAt(4).performClick();
        waitFor(() -> a.posts.size() == 1 && "fxm".equals(a.posts.get(0).dataType));
        row(a.recyclerView, 0).findViewById(R.id.btnCopy).performClick();
        ClipboardManager clipboard = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("CODE-1", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void cardsLikeOpenAndShareAndTheBottomBarMoves() throws Exception {
        Users.User alice = signIn("alice");
        Forum.Post post = server.forum.addPost(server.users.add("bob", "pw", ""), 1, "新手报到", "", "", "");
        CommunityActivity a = open();
        row(a.recyclerView, 0).findViewById(R.id.btnLike).performClick();
        // The like goes to the server. The count updates once the reply lands, and the server
        // records alice's id.
        waitFor(() -> a.posts.get(0).loveCount == 1);
        assertTrue(post.likes.contains(alice.id));

        row(a.recyclerView, 0).performClick();
        // Tapping the card starts PostDetailActivity and passes the post id as post_id.
        Intent detail = shadowOf(a).getNextStartedActivity();
        assertEquals(PostDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(post.id, detail.getIntExtra("post_id", 0));
        row(a.recyclerView, 0).findViewById(R.id.btnShare).performClick();
        // Share starts a chooser that wraps the send intent in EXTRA_INTENT. The shared text puts
        // the title in brackets.
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("【新手报到】来自社区分享", send.getStringExtra(Intent.EXTRA_TEXT));

        a.navTaskLayout.performClick();
        assertEquals("赚钱功能开发中", ShadowToast.getTextOfLatestToast());
        // The mine entry starts PhoneLoginActivity and finishes this screen.
        a.navMineLayout.performClick();
        assertEquals(PhoneLoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }
}
