/*
 * Exercises the search screen: the hot ranking, the on-screen keyboard with related-word
 * suggestions, search history kept in preferences, the phone keyboard's actions, remote search by
 * form post to the address shown as a QR code, and the search broadcast. Each test starts from
 * reset static state and opens activities through open, so closeScreens can tear all of them down
 * afterwards. The results page a search starts is read through nextResults. post and decodeQr are
 * static so the push screen's test can reuse them.
 */
package com.jalrezo.llq.osc.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.base.ActivityStack;
import androidx.base.SpUtils;
import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.hzllq.app.R;
import com.jalrezo.llq.osc.ServerTestBase;
import com.jalrezo.llq.osc.ui.activity.SearchActivity;
import com.jalrezo.llq.osc.ui.activity.SearchResultActivity;
import com.orhanobut.hawk.Hawk;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class SearchActivityTest extends ServerTestBase {
    /**
     * The hot words in the order the ranking must show them. openSearch waits until the word
     * adapter holds exactly this list.
     */
    static final List<String> HOT = Arrays.asList("繁花", "庆余年", "狂飙", "漫长的季节", "人世间", "三体", "去有风的地方", "长相思");
    /**
     * Controllers of every activity opened in a test, in opening order, so each is paused, stopped
     * and destroyed afterwards.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void clearState() {
        // Nulling prefs and clearing the activity stack discards what earlier tests left in these
        // static fields. The source URL is pointed at this test's stub server under /vod/.
        SpUtils.prefs = null;
        ActivityStack.activities.clear();
        Hawk.put("source_url", server.url() + "/vod/");
    }

    @After
    public void closeScreens() {
        // The list is never cleared, because JUnit creates a fresh test instance for every test
        // method.
        for (ActivityController<?> c : opened) c.pause().stop().destroy();
    }

    <T extends Activity> T open(Class<T> cls, Intent intent) {
        // The controller is recorded before setup, so it is torn down after the test even if setup
        // throws.
        ActivityController<T> c = Robolectric.buildActivity(cls, intent);
        opened.add(c);
        return c.setup().get();
    }

    private SearchActivity openSearch() {
        SearchActivity a = open(SearchActivity.class, new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class));
        // The hot ranking arrives asynchronously, so each test starts from the settled list.
        waitFor(() -> HOT.equals(a.wordAdapter.getData()));
        return a;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static View item(RecyclerView grid, int position) {
        // Idling first lets the RecyclerView lay out pending changes.
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, and
        // reading itemView would then throw.
        shadowOf(Looper.getMainLooper()).idle();
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The title the next started results page was opened with, or null if none was opened. */
    static String nextResults() {
        // Takes the start off the queue, so each call sees the next one. A start must be for
        // SearchResultActivity, and its searchTitle extra is returned.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next == null) return null;
        assertEquals(SearchResultActivity.class.getName(), next.getComponent().getClassName());
        return next.getStringExtra("searchTitle");
    }

    static String post(String url, String action, String word) throws Exception {
        // "action" is appended to url with no separator added. The form carries two fields, do and
        // word.
        Request request = new Request.Builder().url(url + "action")
                .post(new FormBody.Builder().add("do", action).add("word", word).build()).build();
        // try-with-resources closes the response. The whole body is read and joined to the status
        // code, giving for example "200 ok".
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return response.code() + " " + response.body().string();
        }
    }

    static String decodeQr(ImageView view) throws Exception {
        // The view must hold a BitmapDrawable. Its pixels are read as ARGB ints with a row stride
        // equal to the width, then binarized and decoded with ZXing. decode throws if no readable
        // code is found.
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
    }

    @Test
    public void showsTheHotRanking() {
        SearchActivity a = openSearch();
        assertEquals("热门", text(a, R.id.tvHotTitle));
        // Each row of the word grid is itself a TextView, so it is cast directly.
        assertEquals("繁花", ((TextView) item(a.wordGrid, 0)).getText().toString());
    }

    @Test
    public void keyboardTypesAndShowsRelatedWords() throws Exception {
        SearchActivity a = openSearch();
        // Keys are found by view tag. Typing x switches the title to related words.
        a.keyboard.findViewWithTag("x").performClick();
        assertEquals("x", a.searchInput.getText().toString());
        assertEquals("相关词", text(a, R.id.tvHotTitle));
        // Right after the key, before any reply, the adapter already holds five local words. The
        // waitFor then expects the seven-word reply list to replace them.
        assertEquals(Arrays.asList("西游记", "仙剑奇侠传", "小时代", "笑傲江湖", "嫌疑人"), a.wordAdapter.getData());
        waitFor(() -> a.wordAdapter.getData().equals(Arrays.asList("西游记", "仙剑奇侠传", "笑傲江湖", "雪中悍刀行",
                "西游记之大圣归来", "西虹市首富", "侠探杰克")));

        a.keyboard.findViewWithTag("y").performClick();
        assertEquals("xy", a.searchInput.getText().toString());
        // For xy the local list is the typed text plus four category suffixes. The two-word reply
        // later replaces it.
        assertEquals(Arrays.asList("xy电影", "xy电视剧", "xy动漫", "xy综艺"), a.wordAdapter.getData());
        waitFor(() -> a.wordAdapter.getData().equals(Arrays.asList("西游记", "西游记之大圣归来")));

        a.keyboard.findViewWithTag("backspace").performClick();
        assertEquals("x", a.searchInput.getText().toString());
        // After backspace the text is x again and the seven-word list for x comes back.
        waitFor(() -> a.wordAdapter.getData().size() == 7);
        a.keyboard.findViewWithTag("clear").performClick();
        assertEquals("", a.searchInput.getText().toString());
        // Clearing brings back the 热门 title and the hot list. Both are polled because the update
        // may land later.
        waitFor(() -> "热门".equals(text(a, R.id.tvHotTitle)) && HOT.equals(a.wordAdapter.getData()));

        // Nothing suggested: the local table's words stay.
        a.keyboard.findViewWithTag("9").performClick();
        // Waits until the stub server has logged a request under /iqiyi/. It then sleeps 300 ms
        // and idles the looper so any reply would have been applied. The local list for 9 must
        // still stand.
        waitFor(() -> server.lastLog("/iqiyi/") != null);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("9电影", "9电视剧", "9动漫", "9综艺"), a.wordAdapter.getData());
    }

    @Test
    public void aLateSuggestionReplyLeavesTheClearedBoxsRanking() {
        SearchActivity a = openSearch();
        a.keyboard.findViewWithTag("x").performClick();
        a.keyboard.findViewWithTag("clear").performClick();
        // Lets the traffic from typing and clearing settle before the late reply is simulated.
        waitForReplies();
        // The suggest service's reply for x arrives only now.
        SearchActivity.loadSuggestWords(a, "x", new ArrayList<>());
        // An empty reply for x that arrives after the box was cleared must leave the hot ranking
        // and its title in place.
        waitForReplies();
        assertEquals("热门", text(a, R.id.tvHotTitle));
        assertEquals(HOT, a.wordAdapter.getData());
    }

    @Test
    public void searchesOpenResultsAndKeepHistory() {
        SearchActivity a = openSearch();
        a.searchInput.setText("  ");
        // Whitespace-only input starts nothing and leaves the history row hidden.
        a.findViewById(R.id.tvSearch).performClick();
        assertNull(nextResults());
        assertEquals(View.GONE, a.findViewById(R.id.llHistory).getVisibility());

        a.searchInput.setText(" 三体 ");
        // The input is trimmed, so " 三体 " searches 三体.
        a.findViewById(R.id.tvSearch).performClick();
        assertEquals("三体", nextResults());
        // Row 1 of the hot grid is 庆余年, the second HOT word, and tapping it searches that word.
        item(a.wordGrid, 1).performClick();
        assertEquals("庆余年", nextResults());
        assertEquals(View.VISIBLE, a.findViewById(R.id.llHistory).getVisibility());
        // History lists the newest search first.
        assertEquals(Arrays.asList("庆余年", "三体"), a.historyAdapter.getData());
        item(a.historyGrid, 1).performClick();
        assertEquals("三体", nextResults());
        // Searching a history entry moves it back to the front. KEY_SEARCH stores the list newest
        // first with a # after each word, giving 三体#庆余年#.
        assertEquals("三体#庆余年#", SpUtils.prefs.getString("KEY_SEARCH", ""));

        // A long press removes that entry, here 三体 at position 0, from both the adapter and the
        // stored string.
        item(a.historyGrid, 0).performLongClick();
        assertEquals(Arrays.asList("庆余年"), a.historyAdapter.getData());
        assertEquals("庆余年#", SpUtils.prefs.getString("KEY_SEARCH", ""));

        StringBuilder many = new StringBuilder();
        // Stores 25 words, 片0# through 片24#. A newly opened screen keeps only the first 20, so
        // index 19 is 片19.
        for (int i = 0; i < 25; i++) many.append("片").append(i).append('#');
        SpUtils.put("KEY_SEARCH", many.toString());
        SearchActivity b = openSearch();
        assertEquals(20, b.historyAdapter.getData().size());
        assertEquals("片19", b.historyAdapter.getData().get(19));
    }

    @Test
    public void thePhoneKeyboardsSearchAndDoneKeysSearch() {
        SearchActivity a = openSearch();
        a.searchInput.setText(" 三体 ");
        // Both IME_ACTION_SEARCH and IME_ACTION_DONE search, with the same trimming as the button.
        a.searchInput.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("三体", nextResults());
        a.searchInput.setText("繁花");
        a.searchInput.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("繁花", nextResults());
        assertEquals(Arrays.asList("繁花", "三体"), a.historyAdapter.getData());
    }

    @Test
    public void remoteSearchThroughTheShownAddress() throws Exception {
        SearchActivity a = openSearch();
        String shown = text(a, R.id.tvAddress);
        String url = shown.substring(shown.indexOf("http://"));
        assertTrue(shown.startsWith("远程搜索使用【同WIFI的】手机/电脑扫描下面二维码"));
        assertEquals(url, decodeQr(a.findViewById(R.id.ivQRCode)));

        // A blank word is refused with status 400. A real word gets "200 ok", and the results page
        // it starts is polled for.
        assertTrue(post(url, "search", " ").startsWith("400"));
        assertEquals("200 ok", post(url, "search", "狂飙"));
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        assertEquals("狂飙", nextResults());
        // A results page opened for the same title shows it. waitFor polls until its empty view
        // carries the not-found text.
        SearchResultActivity results = open(SearchResultActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SearchResultActivity.class).putExtra("searchTitle", "狂飙"));
        assertEquals("狂飙", text(results, R.id.tvTitle));
        waitFor(() -> "没有找到相关影片".equals(text(results, R.id.tvEmpty)));
    }

    @Test
    public void searchBroadcastOpensTheSearch() {
        // Sending this action with a title extra makes the app start SearchActivity with that
        // title.
        Intent broadcast = new Intent("android.content.movie.search.Action").putExtra("title", "繁花");
        RuntimeEnvironment.getApplication().sendBroadcast(broadcast);
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("繁花", started.getStringExtra("title"));
        // Opening that intent searches its title at once.
        SearchActivity a = open(SearchActivity.class, started);
        assertEquals("繁花", nextResults());

        SearchResultActivity above = open(SearchResultActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SearchResultActivity.class).putExtra("searchTitle", "繁花"));
        // putExtra replaces the title on the same Intent. With a results page above the search
        // screen, the second broadcast finishes that page, keeps the search screen, and starts
        // results for 三体.
        RuntimeEnvironment.getApplication().sendBroadcast(broadcast.putExtra("title", "三体"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(above.isFinishing());
        assertFalse(a.isFinishing());
        assertEquals("三体", nextResults());
    }
}
