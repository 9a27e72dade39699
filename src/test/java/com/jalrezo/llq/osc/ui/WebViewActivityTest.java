/*
 * Drives the browser screen under Robolectric the way a user would, through taps, typed text and
 * the back key. It checks the views, the lists the activity holds, and the page state that
 * ShadowWebEngine records. Each test opens a fresh activity with open(), which starts on the home
 * content. search() and go() then load pages, and idle() drains the main looper so posted work
 * finishes before the asserts. Stored preferences and Hawk values carry over between activities
 * opened in one test, and the reopen checks depend on that. Pages come from the test server, and
 * the tests expect each one to be titled "Title of" plus its URL.
 */
package com.jalrezo.llq.osc.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebSettings;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.hzllq.app.R;
import com.jalrezo.llq.osc.ServerTestBase;
import com.jalrezo.llq.osc.base.App;
import com.jalrezo.llq.osc.ui.activity.WebViewActivity;
import com.orhanobut.hawk.Hawk;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;

/**
 * Attaches ShadowWebEngine to the WebView, so loads, back and forward moves, and reloads can be
 * read through engine() instead of being rendered.
 */
@Config(shadows = ShadowWebEngine.class)
public class WebViewActivityTest extends ServerTestBase {

    /**
     * Takes the activity through create, start and resume with the newUrl extra set to "home".
     * Every test here expects that extra to land on the home content, not on a page.
     */
    static WebViewActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class).putExtra("newUrl", "home");
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
    }

    /**
     * Runs every task already queued on the paused main looper. Clicks and loads post their work
     * there, so an assert made without this would see the state from before that work ran.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * performClick calls the listener directly, so it works even when the view is hidden.
     */
    static void click(WebViewActivity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    static ShadowWebEngine engine(WebViewActivity a) {
        return Shadow.extract(a.webView);
    }

    /** Types into the bottom search box from home, as a user would, and searches. */
    static void search(WebViewActivity a, String text) {
        // Tapping the home search box switches to search mode, where the bottom field and its
        // search button are shown.
        click(a, R.id.homeSearchBox);
        ((EditText) a.findViewById(R.id.etSearchBottom)).setText(text);
        click(a, R.id.btnDoSearch);
    }

    /** Types an address into the address bar of a shown page and goes. */
    static void go(WebViewActivity a, String text) {
        EditText url = a.findViewById(R.id.etUrl);
        url.setText(text);
        // Fires the editor action as the keyboard's Go key would, since the test has no keyboard.
        url.onEditorAction(EditorInfo.IME_ACTION_GO);
        idle();
    }

    static View row(WebViewActivity a, int listId, int position) {
        // The list gets no layout pass of its own in the test, so it is measured and laid out at
        // 1080 by 4000 to bind its view holders. A position outside that area has no holder, and
        // the call then throws on null.
        RecyclerView rv = a.findViewById(listId);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 4000);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static boolean shown(WebViewActivity a, int id) {
        // Checks only this view's own visibility, not its parents'.
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void opensOnHomeWithShortcutsAndSearchHistory() {
        // Seeds the preferences file the activity reads at start: one shortcut pointing at the
        // test server and one past search, both as JSON strings.
        RuntimeEnvironment.getApplication().getSharedPreferences("browser_data", Context.MODE_PRIVATE).edit()
                .putString("shortcuts", "[{\"name\":\"新闻\",\"url\":\"" + server.url() + "/news\"}]")
                .putString("search_history", "[\"天气\"]").commit();
        WebViewActivity a = open();
        assertTrue(shown(a, R.id.homeContent));
        assertFalse(shown(a, R.id.wv));
        assertEquals("1", text(a.findViewById(android.R.id.content), R.id.tvTabCount));
        ViewGroup shortcuts = a.findViewById(R.id.shortcutButtonsContainer);
        // Two children: the stored shortcut, then the add button after it.
        assertEquals(2, shortcuts.getChildCount());
        // The shortcut's icon shows the first character of its name.
        assertEquals("新", text(shortcuts.getChildAt(0), R.id.tvShortcutIcon));
        assertEquals("添加", text(shortcuts.getChildAt(1), R.id.tvShortcutName));

        click(a, R.id.homeSearchBox);
        assertTrue(shown(a, R.id.searchModeContent));
        assertEquals("天气", text(row(a, R.id.rvSearchHistory, 0), R.id.tvSearchText));
        // Back from search mode returns to home instead of closing the screen.
        a.onBackPressed();
        assertTrue(shown(a, R.id.homeContent));

        shortcuts.getChildAt(1).performClick();
        // The add button opens a dialog whose only view is the address field.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText("127.0.0.1/docs");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The new shortcut is inserted at index 1, before the add button, which makes three
        // children.
        assertEquals(3, shortcuts.getChildCount());
        shortcuts.getChildAt(1).performClick();
        idle();
        assertEquals("https://127.0.0.1/docs", a.webView.getUrl());
        assertTrue(shown(a, R.id.wv));
    }

    @Test
    public void wordsAreSearchedAndAddressesOpenedIntoBothHistories() {
        WebViewActivity a = open();
        search(a, "天气 预报");
        // Plain words go to the search URL with the query percent-encoded; Uri.encode turns the
        // space into %20.
        String searchUrl = "https://cn.bing.com/search?q=" + Uri.encode("天气 预报");
        assertEquals(searchUrl, a.webView.getUrl());
        assertTrue(shown(a, R.id.wv) && shown(a, R.id.topBar));
        assertEquals(searchUrl, text(a.findViewById(R.id.topBar), R.id.etUrl));
        assertFalse(shown(a, R.id.progressBar));

        a.findViewById(R.id.btnHome).performClick();
        idle();
        // A full address typed into the search box is opened as it is, not searched.
        search(a, server.url() + "/news");
        assertEquals(server.url() + "/news", a.webView.getUrl());
        go(a, "127.0.0.1/page");
        assertEquals("https://127.0.0.1/page", a.webView.getUrl());

        // Both histories are newest first. The address typed into the search box went into search
        // history as well, while the one typed into the address bar went only into page history.
        assertEquals(server.url() + "/news", a.searchHistoryList.get(0));
        assertEquals("天气 预报", a.searchHistoryList.get(1));
        assertEquals("https://127.0.0.1/page", a.historyList.get(0).url);
        assertEquals("Title of " + server.url() + "/news", a.historyList.get(1).title);
        assertEquals(searchUrl, a.historyList.get(2).url);
        // Going home and searching again reused the same engine. Its stack holds the search page,
        // /news and /page, with the current page at index 2.
        assertEquals(2, engine(a).at);
        assertEquals(server.url() + "/news", engine(a).pages.get(1));

        // A second activity reads both stored histories back, so they outlive the first one.
        WebViewActivity again = open();
        assertEquals(3, again.historyList.size());
        assertEquals(2, again.searchHistoryList.size());
    }

    @Test
    public void backForwardRefreshAndHome() {
        WebViewActivity a = open();
        search(a, server.url() + "/a");
        go(a, server.url() + "/b");
        // Each button move also updates the address bar's text to the shown page.
        click(a, R.id.btnBottomBack);
        assertEquals(server.url() + "/a", a.webView.getUrl());
        assertEquals(server.url() + "/a", text(a.findViewById(R.id.topBar), R.id.etUrl));
        click(a, R.id.btnBottomForward);
        assertEquals(server.url() + "/b", a.webView.getUrl());
        click(a, R.id.btnRefresh);
        // The refresh button and the menu entry each reload once; the engine shadow keeps the
        // count.
        assertEquals(1, engine(a).reloads);
        click(a, R.id.btnMenu);
        click(a, R.id.menuRefresh);
        assertEquals(2, engine(a).reloads);

        // With page history present, back goes back one page instead of leaving.
        a.onBackPressed();
        idle();
        assertEquals(server.url() + "/a", a.webView.getUrl());
        // Going home from a page keeps that page in tab 0, and tabs then holds two entries.
        click(a, R.id.btnHome);
        assertTrue(shown(a, R.id.homeContent));
        assertFalse(shown(a, R.id.wv));
        assertEquals(2, a.tabs.size());
        assertEquals(server.url() + "/a", a.tabs.get(0).url);
        // On home with nothing to go back to, back finishes the activity.
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void bookmarkAndHistorySheetsOpenTheirPages() {
        WebViewActivity a = open();
        search(a, server.url() + "/a");
        click(a, R.id.btnMenu);
        click(a, R.id.menuAddBookmark);
        assertEquals("已添加书签", ShadowToast.getTextOfLatestToast());
        go(a, server.url() + "/b");
        click(a, R.id.btnHome);

        click(a, R.id.btnMenu);
        click(a, R.id.menuBookmark);
        // The bookmark view of the shared sheet labels its clear button for bookmarks.
        assertEquals("清空书签", text(a.findViewById(R.id.historySheet), R.id.btnClearHistory));
        assertEquals(1, ((RecyclerView) a.findViewById(R.id.rvHistoryBookmark)).getAdapter().getItemCount());
        View bookmark = row(a, R.id.rvHistoryBookmark, 0);
        assertEquals(server.url() + "/a", text(bookmark, R.id.tvUrl));
        assertEquals("Title of " + server.url() + "/a", text(bookmark, R.id.tvTitle));
        bookmark.performClick();
        idle();
        assertEquals(server.url() + "/a", a.webView.getUrl());

        click(a, R.id.tabHistory);
        // Reopening /a from the bookmark put it at row 0 of history, which leaves /b at row 1.
        View visited = row(a, R.id.rvHistoryBookmark, 1);
        assertEquals(server.url() + "/b", text(visited, R.id.tvUrl));
        visited.performClick();
        idle();
        assertEquals(server.url() + "/b", a.webView.getUrl());

        // Bookmarks are stored, and a new activity reads them back.
        WebViewActivity again = open();
        assertEquals(server.url() + "/a", again.bookmarkList.get(0).url);
    }

    @Test
    public void tabsOpenSwitchCloseAndClearEachKeepingItsPage() {
        WebViewActivity a = open();
        search(a, server.url() + "/a");
        click(a, R.id.btnTabs);
        // Adding a tab switches to it and shows home. The top bar counter follows tabs.size().
        click(a, R.id.btnTabAdd);
        assertEquals(2, a.tabs.size());
        assertEquals("2", ((TextView) a.findViewById(R.id.tvTabCount)).getText().toString());
        assertTrue(shown(a, R.id.homeContent));
        search(a, server.url() + "/b");
        click(a, R.id.btnTabs);
        click(a, R.id.btnTabAdd);
        search(a, server.url() + "/c");
        assertEquals(3, a.tabs.size());

        click(a, R.id.btnTabs);
        // Rows in the tab list follow the order in which the tabs were added.
        assertEquals("Title of " + server.url() + "/c", text(row(a, R.id.rvTabs, 2), R.id.tvTitle));
        row(a, R.id.rvTabs, 0).performClick();
        idle();
        assertEquals(server.url() + "/a", a.webView.getUrl());
        assertTrue(shown(a, R.id.wv));
        click(a, R.id.btnTabs);
        View second = row(a, R.id.rvTabs, 1);
        assertEquals("Title of " + server.url() + "/b", text(second, R.id.tvTitle));
        second.performClick();
        idle();
        assertEquals(server.url() + "/b", a.webView.getUrl());
        assertEquals(3, a.tabs.size());

        click(a, R.id.btnTabs);
        assertEquals("Title of " + server.url() + "/c", text(row(a, R.id.rvTabs, 2), R.id.tvTitle));
        // Tab 1 is current, so closing tab 0 shifts it down: currentTabIndex becomes 0, and /b
        // stays shown.
        row(a, R.id.rvTabs, 0).findViewById(R.id.btnCloseTab).performClick();
        idle();
        assertEquals(2, a.tabs.size());
        assertEquals(0, a.currentTabIndex);
        assertEquals(server.url() + "/c", a.tabs.get(1).url);
        assertEquals(server.url() + "/b", a.webView.getUrl());
        assertTrue(shown(a, R.id.wv));

        // Clear all leaves one tab with an empty url, and an empty url shows the home content.
        click(a, R.id.btnTabClearAll);
        assertEquals(1, a.tabs.size());
        assertEquals("", a.tabs.get(0).url);
        assertTrue(shown(a, R.id.homeContent));
    }

    @Test
    public void tabActionsOnAPageSaveItIntoItsOwnTabOnly() {
        WebViewActivity a = open();
        search(a, server.url() + "/a");
        click(a, R.id.btnTabs);
        click(a, R.id.btnTabAdd);
        assertEquals(2, a.tabs.size());
        assertEquals(server.url() + "/a", a.tabs.get(0).url);
        // The added tab starts with an empty url.
        assertEquals("", a.tabs.get(1).url);

        // a tab whose page has no earlier page is shown, not sent home
        click(a, R.id.btnTabs);
        row(a, R.id.rvTabs, 0).performClick();
        idle();
        assertTrue(shown(a, R.id.wv));
        assertEquals(server.url() + "/a", a.webView.getUrl());
        // switching from a page to an empty tab keeps the page in its tab and adds none
        click(a, R.id.btnTabs);
        row(a, R.id.rvTabs, 1).performClick();
        idle();
        assertEquals(2, a.tabs.size());
        assertEquals("", a.tabs.get(1).url);
        assertTrue(shown(a, R.id.homeContent));

        click(a, R.id.btnTabs);
        row(a, R.id.rvTabs, 0).performClick();
        idle();
        click(a, R.id.btnTabs);
        // After clear all and a search, closing the only tab does not leave zero tabs: an empty
        // tab takes its place and home shows.
        click(a, R.id.btnTabClearAll);
        assertEquals(1, a.tabs.size());
        search(a, server.url() + "/c");
        click(a, R.id.btnTabs);
        row(a, R.id.rvTabs, 0).findViewById(R.id.btnCloseTab).performClick();
        idle();
        assertEquals(1, a.tabs.size());
        assertEquals("", a.tabs.get(0).url);
        assertTrue(shown(a, R.id.homeContent));
    }

    @Test
    public void backInANewTabStopsAtItsHome() {
        WebViewActivity a = open();
        search(a, server.url() + "/a");
        // Going home from /a gave a new tab, so /b is that tab's first page.
        click(a, R.id.btnHome);
        search(a, server.url() + "/b");
        // Back from the tab's first page goes to the tab's home, not to /a in the other tab. Only
        // a second back closes the screen.
        a.onBackPressed();
        idle();
        assertTrue(shown(a, R.id.homeContent));
        assertFalse(a.webView.canGoBack());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void securePagesLoadNoInsecureContent() {
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, open().webView.getSettings().getMixedContentMode());
    }

    @Test
    public void incognitoKeepsNoHistory() {
        WebViewActivity a = open();
        // The menu entry is clicked without opening the menu first; performClick does not check
        // visibility.
        click(a, R.id.menuIncognito);
        assertTrue(shown(a, R.id.ivIncognito));
        search(a, "秘密");
        assertTrue(a.searchHistoryList.isEmpty());
        assertTrue(a.historyList.isEmpty());
        // The engine still loaded the page; only the saved lists stay empty.
        assertEquals(1, engine(a).pages.size());
    }

    @Test
    public void aRestartAppliesTheStoredDarkModeToEveryScreen() throws Exception {
        MobileSettingActivityTest.forgetOpenScreens();
        Hawk.put("dark_mode", true);
        // restart() runs App.onCreate again with the flag already stored, as a new process would
        // find it.
        restart();
        assertEquals(0xFF121317, MobileSettingActivityTest.background(MobileSettingActivityTest.open()));
        WebViewActivity a = open();
        search(a, server.url() + "/a");
        click(a, R.id.btnHome);
        click(a, R.id.btnMenu);
        click(a, R.id.menuHistory);
        // In dark mode the history rows and the selected tab share one text color, and the
        // unselected tab uses another.
        assertEquals(0xFFEEEEEE, ((TextView) row(a, R.id.rvHistoryBookmark, 0).findViewById(R.id.tvTitle)).getCurrentTextColor());
        assertEquals(0xFFEEEEEE, ((TextView) a.findViewById(R.id.tabHistory)).getCurrentTextColor());
        assertEquals(0xFFBBBBBB, ((TextView) a.findViewById(R.id.tabBookmark)).getCurrentTextColor());
        // The flag is cleared and the app restarted again, and the settings background must switch
        // back.
        Hawk.put("dark_mode", false);
        restart();
        assertEquals(0xFFF5F6FA, MobileSettingActivityTest.background(MobileSettingActivityTest.open()));
    }

    /** Starts the app anew, as a new process does: a fresh App on the same stored settings. */
    private static void restart() throws Exception {
        App app = new App();
        // attachBaseContext is protected, so it is called through reflection. This gives the new
        // App the running application's base context before onCreate, in the same order the system
        // uses.
        Method attach = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
        attach.setAccessible(true);
        attach.invoke(app, RuntimeEnvironment.getApplication().getBaseContext());
        app.onCreate();
    }

    @Test
    public void dayAndNightFollowTheSetting() {
        View light = ((ViewGroup) open().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(Color.parseColor("#FFFFFF"), ((ColorDrawable) light.getBackground()).getColor());
        // No restart happens here, yet the next screen opened is dark, so this screen reads the
        // flag when it is created.
        Hawk.put("dark_mode", true);
        WebViewActivity dark = open();
        View root = ((ViewGroup) dark.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(Color.parseColor("#1A1A1A"), ((ColorDrawable) root.getBackground()).getColor());
        assertEquals(Color.parseColor("#1A1A1A"), ((ColorDrawable) dark.homeContent.getBackground()).getColor());
    }
}
