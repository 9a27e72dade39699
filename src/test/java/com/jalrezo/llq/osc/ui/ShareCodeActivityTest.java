/*
 * Tests the share-code list against the stub server's forum. It covers how each row renders,
 * paging on scroll, reload by double tap on the title, local search filtering, copy to the
 * clipboard, the poster button, and failure handling. Codes are added to server.forum before open
 * builds the activity. open waits until the loading flag clears, so each test starts from a
 * settled first page. row forces a 720 by 1280 measure and layout so the RecyclerView binds the
 * requested position before its view is read.
 */
package com.jalrezo.llq.osc.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.hzllq.app.R;
import com.jalrezo.llq.osc.ServerTestBase;
import com.jalrezo.llq.osc.ui.activity.ShareCodeActivity;
import com.jalrezo.llq.osc.ui.activity.ShareImageActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import stubserver.Forum;
import stubserver.StubServer;

public class ShareCodeActivityTest extends ServerTestBase {

    private ShareCodeActivity open() {
        ShareCodeActivity a = Robolectric.buildActivity(ShareCodeActivity.class).setup().get();
        waitFor(() -> !a.loading);
        return a;
    }

    /** The row at position, laid out as the list shows it. */
    private static View row(ShareCodeActivity a, int position) {
        RecyclerView list = a.findViewById(R.id.recyclerView);
        // Scrolling only records the target. The explicit measure and layout make the list bind
        // that row, since without a layout findViewHolderForAdapterPosition returns null.
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private void addCodes(int count) {
        // Codes are added in order as 应用1 to 应用count with fxm code-1 onward. The list shows the
        // latest first, so 应用1 ends up last.
        for (int i = 1; i <= count; i++) addCode("应用" + i, "1." + i, "code-" + i);
    }

    @Test
    public void listShowsNameVersionStarsCountsAndDate() {
        // This post has an empty fxm but a shareCode, 7 stars and an old date. The fresh post
        // below has fxm, 3 stars, 12 likes, 4 comments, the recommended flag and a description.
        Forum.Post old = addCode("老应用", "2.0", "");
        old.shareCode = "OLD-CODE";
        old.star = 7;
        old.createdAt = "2020-03-04 10:00:00";
        Forum.Post fresh = addCode("新应用", "1.5", "FXM-1");
        fresh.star = 3;
        for (int i = 0; i < 12; i++) fresh.likes.add(i);
        for (int i = 0; i < 4; i++) fresh.comments.add(new java.util.HashMap<>());
        fresh.recommended = true;
        fresh.description = "好用";
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        // %tF formats the Calendar as yyyy-MM-dd, making this yesterday at 08:30:00. The row shows
        // that as 昨天.
        fresh.createdAt = String.format("%tF 08:30:00", yesterday);

        ShareCodeActivity a = open();
        assertEquals(2, a.shareCodes.size());
        View first = row(a, 0);
        assertEquals("新应用", text(first, R.id.tvName));
        assertEquals("V1.5", text(first, R.id.tvVersion));
        // Three stars show as three ★, while the old post's 7 show as five, so the row caps the
        // count at five.
        assertEquals("★★★", text(first, R.id.tvStars));
        assertEquals("12", text(first, R.id.tvLikeCount));
        assertEquals("4", text(first, R.id.tvCommentCount));
        assertEquals("昨天", text(first, R.id.tvPublishTime));
        // The shown code is fxm when it is set. The old post, with an empty fxm, shows its
        // shareCode.
        assertEquals("FXM-1", text(first, R.id.tvShareCode));
        assertEquals(View.VISIBLE, first.findViewById(R.id.tvRecommendTag).getVisibility());
        assertEquals("好用", text(first, R.id.tvDescription));
        View second = row(a, 1);
        assertEquals("★★★★★", text(second, R.id.tvStars));
        // An older date shows only its yyyy-MM-dd part. An empty description hides its view.
        assertEquals("2020-03-04", text(second, R.id.tvPublishTime));
        assertEquals("OLD-CODE", text(second, R.id.tvShareCode));
        assertEquals(View.GONE, second.findViewById(R.id.tvDescription).getVisibility());
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPage() {
        // With PAGE_SIZE + 3 codes, the first load holds a full page and the second holds the
        // remaining 3.
        addCodes(Forum.PAGE_SIZE + 3);
        ShareCodeActivity a = open();
        assertEquals(Forum.PAGE_SIZE, a.shareCodes.size());
        RecyclerView list = a.findViewById(R.id.recyclerView);
        row(a, 0);
        // Scrolling far past the end makes the list ask for the next page.
        list.scrollBy(0, 100000);
        waitFor(() -> a.shareCodes.size() == Forum.PAGE_SIZE + 3);
        assertEquals("应用1", a.shareCodes.get(Forum.PAGE_SIZE + 2).name);
        // A further scroll asks again, and the load ends with hasMore false and no rows added.
        list.scrollBy(0, 100000);
        waitFor(() -> !a.loading && !a.hasMore);
        assertEquals(Forum.PAGE_SIZE + 3, a.shareCodes.size());
    }

    @Test
    public void doubleTapOnTitleReloadsFromTheFirstPage() {
        addCodes(2);
        ShareCodeActivity a = open();
        // This code is added after the first load, so only a reload can show it.
        addCode("刚发布", "3.0", "NEW");
        View title = a.findViewById(R.id.tvTitle);
        // Two clicks in a row count as a double tap, which reloads from page one. The new code
        // comes first.
        title.performClick();
        title.performClick();
        waitFor(() -> !a.loading);
        assertEquals(3, a.shareCodes.size());
        assertEquals("刚发布", a.shareCodes.get(0).name);
        assertEquals(View.VISIBLE, a.findViewById(R.id.recyclerView).getVisibility());

        // With the forum emptied, the reload shows the empty state with its no-codes text.
        server.forum.posts.clear();
        title.performClick();
        title.performClick();
        waitFor(() -> !a.loading);
        assertEquals(View.VISIBLE, a.findViewById(R.id.emptyState).getVisibility());
        assertEquals("暂无分享码", ((TextView) a.findViewById(R.id.emptyText)).getText().toString());
    }

    @Test
    public void searchFiltersTheLoadedCodesLocally() {
        addCodes(3);
        ShareCodeActivity a = open();
        EditText search = a.findViewById(R.id.etSearch);
        // Filtering runs at once on the codes already loaded and ignores case: CODE-2 matches the
        // fxm code-2.
        search.setText("CODE-2");
        assertEquals(1, a.shareCodes.size());
        assertEquals("应用2", a.shareCodes.get(0).name);
        assertEquals(View.VISIBLE, a.findViewById(R.id.btnClearSearch).getVisibility());
        // No match shows the empty state, with a text that differs from the no-codes one.
        search.setText("没有的");
        assertEquals(View.VISIBLE, a.findViewById(R.id.emptyState).getVisibility());
        assertEquals("未找到匹配结果", ((TextView) a.findViewById(R.id.emptyText)).getText().toString());
        // Clearing restores all three codes and the list.
        a.findViewById(R.id.btnClearSearch).performClick();
        assertEquals(3, a.shareCodes.size());
        assertEquals(View.VISIBLE, a.findViewById(R.id.recyclerView).getVisibility());
    }

    @Test
    public void copyPutsTheCodeOnTheClipboard() {
        // fxm stays empty and shareCode is set on the post, so the copied text comes from
        // shareCode.
        addCode("应用", "1.0", "").shareCode = "SHARE-9";
        ShareCodeActivity a = open();
        row(a, 0).findViewById(R.id.btnCopy).performClick();
        ClipboardManager clipboard = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("SHARE-9", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("分享码已复制到剪贴板", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void makeImageOpensThePosterMaker() {
        ShareCodeActivity a = open();
        a.findViewById(R.id.btnMakeImage).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(ShareImageActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void serverFailureShowsTheNetworkMessage() {
        // With the server stopped, the first load fails and the empty text shows the
        // network-failure message.
        server.stop();
        ShareCodeActivity a = open();
        assertEquals("加载失败，请检查网络", ((TextView) a.findViewById(R.id.emptyText)).getText().toString());
    }

    @Test
    public void aFailedNextPageKeepsTheLoadedList() {
        addCodes(Forum.PAGE_SIZE + 3);
        ShareCodeActivity a = open();
        RecyclerView list = a.findViewById(R.id.recyclerView);
        // Once the first page is loaded, every later bbs_list request gets a failure reply.
        server.acts.put("bbs_list", req -> StubServer.fail(0, "busy"));
        row(a, 0);
        list.scrollBy(0, 100000);
        // loading is true straight after the scroll, before the failure arrives. Afterwards the
        // list stays visible and keeps its page.
        assertTrue(a.loading);
        waitFor(() -> !a.loading);
        assertEquals(View.VISIBLE, list.getVisibility());
        // Stopping the server turns the next attempt into a connection failure. Scrolling up a
        // little and then down again triggers that attempt.
        server.stop();
        list.scrollBy(0, -100);
        list.scrollBy(0, 100000);
        assertTrue(a.loading);
        waitFor(() -> !a.loading);
        assertEquals(View.VISIBLE, list.getVisibility());
        // Neither failure adds rows or clears the first page.
        assertEquals(Forum.PAGE_SIZE, a.shareCodes.size());
    }

    /** A share code on the server's forum, posted now with no user. */
    private Forum.Post addCode(String name, String version, String fxm) {
        // addShareCode takes a null user here. fxm is not one of its arguments, so it is set on
        // the returned post, which tests may change further before open.
        Forum.Post p = server.forum.addShareCode(null, name, "", version, "");
        p.fxm = fxm;
        return p;
    }
}
