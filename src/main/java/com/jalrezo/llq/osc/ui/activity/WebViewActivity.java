/*
 * Runs a tabbed browser screen built around one WebView: a home page with a search box and
 * shortcut buttons, a search mode with saved queries, a page view, a slide-up menu, a
 * history/bookmark sheet and a tab grid. Tabs are TabInfo records in the tabs list, selected by
 * currentTabIndex. Switching away from a page saves the WebView's URL, title, preview bitmap and
 * state into the current TabInfo, and switching back restores or reloads it. The homeShown,
 * searchMode and *Visible flags record which view and panel are up and steer onBackPressed.
 * History, bookmarks, search history, shortcuts and tabs live as JSON arrays in the "browser_data"
 * SharedPreferences: init loads them, and the save methods write them back.
 */
package com.jalrezo.llq.osc.ui.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalrezo.llq.osc.base.BaseActivity;
import com.orhanobut.hawk.Hawk;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Activity whose views, flags and lists are public fields shared by the inner adapters and the
 * event lambdas set up in init; every method reads and writes these same fields rather than
 * passing state around.
 */
public class WebViewActivity extends BaseActivity {

    public WebView webView;
    public EditText searchInput;
    public EditText urlInput;
    public EditText bottomSearchInput;
    public ProgressBar progressBar;
    public LinearLayout topBar;
    public LinearLayout homeContent;
    public LinearLayout menuSheet;
    public View historySheet;
    public FrameLayout tabsContainer;
    public View overlay;
    public TextView tabCountText;
    public TextView historyTabText, bookmarkTabText, clearButton;
    public TabAdapter tabAdapter;
    public HistoryAdapter historyAdapter;
    public SearchHistoryAdapter searchHistoryAdapter;
    public RecyclerView tabsRecycler;
    public RecyclerView historyRecycler;
    public RecyclerView searchHistoryRecycler;
    public FrameLayout homeButton, tabsButton;
    public ImageView bottomBackButton, bottomForwardButton;
    /**
     * Visibility flags for the three overlays; the hide methods and onBackPressed check them to
     * decide what to close.
     */
    public boolean menuVisible = false;
    public boolean historySheetVisible = false;
    public boolean tabsPanelVisible = false;
    /**
     * True while the home page, not a web page, belongs to the current tab; showHome, switchToTab
     * and onPause only save WebView state when it is false.
     */
    public boolean homeShown = true;
    /**
     * Chooses whether HistoryAdapter binds historyList or bookmarkList, and which list the clear
     * button empties.
     */
    public boolean historyTabSelected = true;
    public LinearLayout bottomBar;
    public LinearLayout bottomSearchBar;
    public LinearLayout homeSearchBox;
    public LinearLayout searchModeContent;
    public ImageView incognitoIcon;
    public TextView searchHistoryLabel;
    public LinearLayout shortcutsContainer;
    public boolean searchMode = false;

    /**
     * When set, doSearchFromBottom does not record the query in searchHistoryList; the menu item
     * toggles it and shows or hides incognitoIcon.
     */
    public boolean incognitoMode = false;

    /**
     * Single preferences file holding every persisted key: history, bookmarks, search_history,
     * shortcuts, tabs and currentTabIndex.
     */
    public SharedPreferences prefs;

    /**
     * Ordered tab list; init leaves it with at least one entry and closeTab never removes the last
     * one.
     */
    public List<TabInfo> tabs = new ArrayList<>();
    /**
     * Index into tabs of the tab the WebView currently shows; kept in range by init, closeTab and
     * switchToTab.
     */
    public int currentTabIndex = 0;

    // 历史记录
    public List<HistoryEntry> historyList = new ArrayList<>();
    // 书签列表
    public List<HistoryEntry> bookmarkList = new ArrayList<>();
    // 搜索历史
    public List<String> searchHistoryList = new ArrayList<>();
    // 快捷按钮列表
    public List<ShortcutEntry> shortcuts = new ArrayList<>();

    /**
     * Read once in init; the colors picked there and the search-history rows use it.
     */
    public boolean darkMode = false;

    @Override
    public int getLayoutId() {
        return com.hzllq.app.R.layout.activity_llq_web_view;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void init() {
        // All load and save calls below use this same file, so the keys must stay unique within
        // it.
        prefs = getSharedPreferences("browser_data", MODE_PRIVATE);
        // Defaults to false when Hawk has no stored value.
        darkMode = Hawk.get("dark_mode", false);

        webView = findViewById(com.hzllq.app.R.id.wv);
        searchInput = findViewById(com.hzllq.app.R.id.etSearch);
        urlInput = findViewById(com.hzllq.app.R.id.etUrl);
        bottomSearchInput = findViewById(com.hzllq.app.R.id.etSearchBottom);
        progressBar = findViewById(com.hzllq.app.R.id.progressBar);
        topBar = findViewById(com.hzllq.app.R.id.topBar);
        homeContent = findViewById(com.hzllq.app.R.id.homeContent);
        menuSheet = findViewById(com.hzllq.app.R.id.menuSheet);
        historySheet = findViewById(com.hzllq.app.R.id.historySheet);
        tabsContainer = findViewById(com.hzllq.app.R.id.tabsContainer);
        overlay = findViewById(com.hzllq.app.R.id.overlay);
        tabCountText = findViewById(com.hzllq.app.R.id.tvTabCount);
        incognitoIcon = findViewById(com.hzllq.app.R.id.ivIncognito);

        tabsRecycler = findViewById(com.hzllq.app.R.id.rvTabs);
        historyRecycler = findViewById(com.hzllq.app.R.id.rvHistoryBookmark);
        historyTabText = findViewById(com.hzllq.app.R.id.tabHistory);
        bookmarkTabText = findViewById(com.hzllq.app.R.id.tabBookmark);
        clearButton = findViewById(com.hzllq.app.R.id.btnClearHistory);
        homeButton = findViewById(com.hzllq.app.R.id.btnHome);
        tabsButton = findViewById(com.hzllq.app.R.id.btnTabs);
        bottomBackButton = findViewById(com.hzllq.app.R.id.btnBottomBack);
        bottomForwardButton = findViewById(com.hzllq.app.R.id.btnBottomForward);
        bottomBar = findViewById(com.hzllq.app.R.id.bottomBar);
        bottomSearchBar = findViewById(com.hzllq.app.R.id.bottomSearchBar);
        homeSearchBox = findViewById(com.hzllq.app.R.id.homeSearchBox);
        TextView searchHint = findViewById(com.hzllq.app.R.id.tvSearchHint);
        searchModeContent = findViewById(com.hzllq.app.R.id.searchModeContent);
        searchHistoryRecycler = findViewById(com.hzllq.app.R.id.rvSearchHistory);
        shortcutsContainer = findViewById(com.hzllq.app.R.id.shortcutButtonsContainer);
        searchHistoryLabel = findViewById(com.hzllq.app.R.id.tvSearchHistoryLabel);
        LinearLayout searchHistoryHeader = findViewById(com.hzllq.app.R.id.searchHistoryHeader);

        // Tab cards are laid out two per row.
        tabsRecycler.setLayoutManager(new GridLayoutManager(this, 2));
        tabAdapter = new TabAdapter();
        tabsRecycler.setAdapter(tabAdapter);

        historyRecycler.setLayoutManager(new LinearLayoutManager(this));
        historyAdapter = new HistoryAdapter();
        historyRecycler.setAdapter(historyAdapter);

        searchHistoryRecycler.setLayoutManager(new LinearLayoutManager(this));
        searchHistoryAdapter = new SearchHistoryAdapter();
        searchHistoryRecycler.setAdapter(searchHistoryAdapter);

        // 应用主题
        Log.d("WebViewActivity", "applyTheme: isDarkMode=" + darkMode);

        // Theme colors are chosen once here and painted directly onto views, so a later change to
        // darkMode has no effect until init runs again.
        int bgColor = darkMode ? Color.parseColor("#1A1A1A") : Color.parseColor("#FFFFFF");
        int barColor = darkMode ? Color.parseColor("#1A1A1A") : Color.parseColor("#F5F5F5");
        int textColor = darkMode ? Color.parseColor("#FFFFFF") : Color.parseColor("#333333");
        int hintColor = darkMode ? Color.parseColor("#555555") : Color.parseColor("#999999");
        int iconColor = darkMode ? Color.parseColor("#FFFFFF") : Color.parseColor("#333333");
        int inputBgColor = darkMode ? Color.parseColor("#333333") : Color.parseColor("#F0F0F0");
        int accentColor = darkMode ? Color.parseColor("#4FC3F7") : Color.parseColor("#2196F3");

        // 根布局背景色
        ViewGroup rootView = findViewById(android.R.id.content);
        // Child 0 of android.R.id.content is the inflated activity layout, which gets the page
        // background.
        if (rootView != null && rootView.getChildCount() > 0) {
            View contentView = rootView.getChildAt(0);
            if (contentView != null) {
                contentView.setBackgroundColor(bgColor);
            }
        }

        // 首页背景
        if (homeContent != null) {
            homeContent.setBackgroundColor(bgColor);
            // 更新首页所有TextView的颜色
            for (int i = 0; i < homeContent.getChildCount(); i++) {
                View child = homeContent.getChildAt(i);
                if (child instanceof TextView) {
                    TextView tv = (TextView) child;
                    tv.setTextColor(accentColor);
                }
            }
        }

        // 顶部栏
        if (topBar != null) {
            topBar.setBackgroundColor(barColor);
            // Recurses through the bar so every ImageView inside it, at any depth, takes the icon
            // color.
            tintImages(topBar, iconColor);
        }

        // 底部栏
        if (bottomBar != null) bottomBar.setBackgroundColor(barColor);
        if (bottomSearchBar != null) {
            bottomSearchBar.setBackgroundColor(barColor);
            tintImages(bottomSearchBar, iconColor);
        }

        // 搜索模式内容
        if (searchModeContent != null) searchModeContent.setBackgroundColor(bgColor);

        // tabs容器
        if (tabsContainer != null) tabsContainer.setBackgroundColor(bgColor);

        // history sheet
        if (historySheet != null) historySheet.setBackgroundColor(bgColor);

        // menu sheet
        if (menuSheet != null) {
            GradientDrawable menuBg = new GradientDrawable();
            menuBg.setColor(darkMode ? Color.parseColor("#252525") : Color.parseColor("#FFFFFF"));
            // The eight values are x/y radius pairs for top-left, top-right, bottom-right and
            // bottom-left, so only the two top corners are rounded by 16dp.
            menuBg.setCornerRadii(new float[]{dp(16), dp(16), dp(16), dp(16), 0, 0, 0, 0});
            menuSheet.setBackground(menuBg);
            // Icons get the first color and text the second; tintMenu leaves alone any text
            // already in the exit item's color.
            tintMenu(menuSheet, darkMode ? Color.parseColor("#FFFFFF") : Color.parseColor("#666666"), darkMode ? Color.parseColor("#CCCCCC") : Color.parseColor("#333333"));
        }

        // 搜索框
        if (searchInput != null) {
            searchInput.setTextColor(textColor);
            searchInput.setHintTextColor(hintColor);
        }
        if (bottomSearchInput != null) {
            bottomSearchInput.setTextColor(textColor);
            bottomSearchInput.setHintTextColor(hintColor);
            // 设置圆角背景
            GradientDrawable inputBg = new GradientDrawable();
            inputBg.setShape(GradientDrawable.RECTANGLE);
            // Radius scales with density: at density 3.0, dp(17) is 51 pixels.
            inputBg.setCornerRadius(dp(17));
            inputBg.setColor(inputBgColor);
            // The light theme adds a 1dp border because the fill alone differs little from the
            // background; the dark fill already stands out.
            if (!darkMode) {
                inputBg.setStroke(dp(1), Color.parseColor("#DDDDDD"));
            }
            bottomSearchInput.setBackground(inputBg);
            bottomSearchInput.setPadding(dp(12), 0, dp(12), 0);
        }
        if (urlInput != null) urlInput.setTextColor(textColor);

        // 首页搜索框
        if (homeSearchBox != null) {
            GradientDrawable homeBg = new GradientDrawable();
            homeBg.setShape(GradientDrawable.RECTANGLE);
            homeBg.setCornerRadius(dp(23));
            homeBg.setColor(inputBgColor);
            if (!darkMode) {
                homeBg.setStroke(dp(1), Color.parseColor("#DDDDDD"));
            }
            homeSearchBox.setBackground(homeBg);
        }

        // 标签数
        if (tabCountText != null) tabCountText.setTextColor(darkMode ? Color.parseColor("#888888") : Color.parseColor("#666666"));

        // 搜索历史文字
        if (searchHistoryLabel != null) searchHistoryLabel.setTextColor(darkMode ? Color.parseColor("#CCCCCC") : Color.parseColor("#666666"));

        // WebView设置
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // HTTPS pages will not load HTTP subresources.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        // Both clients receive this activity so their callbacks can reach its fields and methods.
        webView.setWebViewClient(new WebPageClient(this));
        webView.setWebChromeClient(new WebPageChromeClient(this));

        // 底部搜索框Enter键
        bottomSearchInput.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                doSearchFromBottom();
                return true;
            }
            return false;
        });

        // 底部搜索框回车键
        bottomSearchInput.setOnKeyListener((v, keyCode, event) -> {
            // Checking ACTION_DOWN keeps the matching ACTION_UP from starting a second search.
            if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                doSearchFromBottom();
                return true;
            }
            return false;
        });

        // 地址栏Enter键
        urlInput.setOnEditorActionListener((v, actionId, event) -> {
            // The address bar only reacts to the GO action; its text goes through loadInput, so
            // plain words become a search.
            if (actionId == EditorInfo.IME_ACTION_GO) {
                loadInput(urlInput.getText().toString().trim());
                return true;
            }
            return false;
        });

        // 首页搜索点击 - 点击后进入搜索界面
        homeSearchBox.setOnClickListener(v -> enterSearchMode());

        // 首页搜索框点击进入搜索界面
        searchInput.setOnClickListener(v -> enterSearchMode());

        // 首页搜索框获得焦点时进入搜索界面
        searchInput.setOnFocusChangeListener((v, hasFocus) -> {
            // Tapping the box can both focus and click it, so enterSearchMode may run twice; a
            // repeat call repeats the same view changes and clears the bottom input again.
            if (hasFocus) enterSearchMode();
        });

        // 扫码按钮
        findViewById(com.hzllq.app.R.id.btnScan).setOnClickListener(v -> {
            // Request code 1001 is the one onActivityResult checks before reading the scanned
            // text.
            Intent intent = new Intent(this, BrowserScanActivity.class);
            startActivityForResult(intent, 1001);
        });

        // 返回按钮（搜索界面）
        findViewById(com.hzllq.app.R.id.btnSearchBack).setOnClickListener(v -> exitSearchMode());

        // 搜索按钮
        findViewById(com.hzllq.app.R.id.btnDoSearch).setOnClickListener(v -> {
            doSearchFromBottom();
        });

        // 清空搜索历史
        findViewById(com.hzllq.app.R.id.btnClearSearchHistory).setOnClickListener(v -> {
            // The in-memory list, the stored copy and the visible rows are all updated, in that
            // order.
            searchHistoryList.clear();
            saveSearchHistory();
            searchHistoryAdapter.notifyDataSetChanged();
        });

        // 底部主页按钮点击
        homeButton.setOnClickListener(v -> showHome());

        // 返回按钮
        bottomBackButton.setOnClickListener(v -> {
            // Back and forward are only attempted when the WebView reports history in that
            // direction.
            if (webView.canGoBack()) webView.goBack();
        });

        // 前进
        bottomForwardButton.setOnClickListener(v -> {
            if (webView.canGoForward()) webView.goForward();
        });

        // 多标签按钮
        tabsButton.setOnClickListener(v -> showTabsPanel());

        // 刷新
        findViewById(com.hzllq.app.R.id.btnRefresh).setOnClickListener(v -> webView.reload());

        // 菜单按钮
        findViewById(com.hzllq.app.R.id.btnMenu).setOnClickListener(v -> showMenuSheet());

        // 遮罩点击关闭面板
        overlay.setOnClickListener(v -> {
            // Each open panel is closed; hideMenuSheet and hideHistorySheet also fade the shared
            // overlay out.
            if (menuVisible) hideMenuSheet();
            if (historySheetVisible) hideHistorySheet();
            if (tabsPanelVisible) hideTabsPanel();
        });

        // 菜单点击事件
        findViewById(com.hzllq.app.R.id.menuRefresh).setOnClickListener(v -> {
            webView.reload();
            hideMenuSheet();
        });

        findViewById(com.hzllq.app.R.id.menuForward).setOnClickListener(v -> {
            if (webView.canGoForward()) webView.goForward();
            hideMenuSheet();
        });

        findViewById(com.hzllq.app.R.id.menuHome).setOnClickListener(v -> {
            showHome();
            hideMenuSheet();
        });

        findViewById(com.hzllq.app.R.id.menuShare).setOnClickListener(v -> {
            hideMenuSheet();
        });

        findViewById(com.hzllq.app.R.id.menuIncognito).setOnClickListener(v -> {
            // The toggle lasts only while this activity exists; it is not stored in prefs.
            incognitoMode = !incognitoMode;
            incognitoIcon.setVisibility(incognitoMode ? View.VISIBLE : View.GONE);
            hideMenuSheet();
        });

        findViewById(com.hzllq.app.R.id.menuHistory).setOnClickListener(v -> {
            hideMenuSheet();
            showHistorySheet(true);
        });

        findViewById(com.hzllq.app.R.id.menuBookmark).setOnClickListener(v -> {
            hideMenuSheet();
            showHistorySheet(false);
        });

        findViewById(com.hzllq.app.R.id.menuAddBookmark).setOnClickListener(v -> {
            // The shown page goes to the top of the bookmarks.
            if (!homeShown && webView.getUrl() != null) {
                String title = webView.getTitle();
                // An untitled page is stored with its URL as the title; the time is in
                // milliseconds since the epoch. The same page can be added more than once.
                bookmarkList.add(0, new HistoryEntry(TextUtils.isEmpty(title) ? webView.getUrl() : title, webView.getUrl(), System.currentTimeMillis()));
                saveHistoryAndBookmarks();
                Toast.makeText(this, "已添加书签", Toast.LENGTH_SHORT).show();
            }
            hideMenuSheet();
        });

        findViewById(com.hzllq.app.R.id.menuExit).setOnClickListener(v -> {
            finish();
        });

        // 多标签面板
        findViewById(com.hzllq.app.R.id.btnTabBack).setOnClickListener(v -> hideTabsPanel());

        // A new tab is appended and made current, then home is shown for it. On a page, showHome
        // saves the page into its own tab and appends the new tab itself.
        findViewById(com.hzllq.app.R.id.btnTabAdd).setOnClickListener(v -> {
            // On a page this branch is skipped because showHome itself saves the page and appends
            // the blank tab; doing both would create two new tabs.
            if (homeShown) {
                tabs.add(new TabInfo());
                currentTabIndex = tabs.size() - 1;
            }
            // The count and grid are refreshed before the panel closes so they match the new list.
            updateTabCount();
            tabAdapter.notifyDataSetChanged();
            hideTabsPanel();
            showHome();
        });

        findViewById(com.hzllq.app.R.id.btnTabClearAll).setOnClickListener(v -> {
            // Every tab, with its saved state and preview, is dropped and replaced by one blank
            // tab at index 0.
            tabs.clear();
            tabs.add(new TabInfo());
            currentTabIndex = 0;
            // Setting homeShown first stops showHome from saving the shown page into the new blank
            // tab and from appending another tab.
            homeShown = true;
            updateTabCount();
            tabAdapter.notifyDataSetChanged();
            hideTabsPanel();
            showHome();
        });

        // 历史面板切换
        historyTabText.setOnClickListener(v -> updateHistoryTabs(true));
        bookmarkTabText.setOnClickListener(v -> updateHistoryTabs(false));

        // 清空历史
        clearButton.setOnClickListener(v -> {
            // saveHistoryAndBookmarks writes both lists, so the same call covers either branch.
            if (historyTabSelected) {
                historyList.clear();
                saveHistoryAndBookmarks();
            } else {
                bookmarkList.clear();
                saveHistoryAndBookmarks();
            }
            // Rebinding uses historyTabSelected, so the list that was just emptied is the one
            // redrawn.
            historyAdapter.notifyDataSetChanged();
        });

        // 加载保存的历史记录
        try {
            // A missing key yields "[]", so a first run loads an empty list; each list has its own
            // try, so a bad stored value only stops that list.
            String historyData = prefs.getString("history", "[]");
            JSONArray historyArray = new JSONArray(historyData);
            for (int i = 0; i < historyArray.length(); i++) {
                // getString and getLong throw when a field is missing, ending the loop; entries
                // read before the bad one stay in the list.
                JSONObject obj = historyArray.getJSONObject(i);
                historyList.add(new HistoryEntry(
                    obj.getString("title"),
                    obj.getString("url"),
                    obj.getLong("time")
                ));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 加载书签
        try {
            String bookmarkData = prefs.getString("bookmarks", "[]");
            JSONArray bookmarkArray = new JSONArray(bookmarkData);
            for (int i = 0; i < bookmarkArray.length(); i++) {
                JSONObject obj = bookmarkArray.getJSONObject(i);
                bookmarkList.add(new HistoryEntry(
                    obj.getString("title"),
                    obj.getString("url"),
                    obj.getLong("time")
                ));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 加载搜索历史
        try {
            String searchHistoryData = prefs.getString("search_history", "[]");
            JSONArray searchArray = new JSONArray(searchHistoryData);
            for (int i = 0; i < searchArray.length(); i++) {
                // Entries load in stored order, newest first, as doSearchFromBottom saved them.
                searchHistoryList.add(searchArray.getString(i));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 加载快捷按钮
        try {
            String shortcutsData = prefs.getString("shortcuts", "[]");
            JSONArray shortcutsArray = new JSONArray(shortcutsData);
            for (int i = 0; i < shortcutsArray.length(); i++) {
                JSONObject obj = shortcutsArray.getJSONObject(i);
                shortcuts.add(new ShortcutEntry(
                    obj.getString("name"),
                    obj.getString("url")
                ));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The shortcut row can only be built after the saved shortcuts are in the list.
        refreshShortcuts();

        // 加载保存的标签数据
        try {
            // Only title and URL are stored per tab, so restored tabs have no preview or WebView
            // state and reload from their URL when selected.
            String tabsData = prefs.getString("tabs", "[]");
            JSONArray tabsArray = new JSONArray(tabsData);

            tabs.clear();
            for (int i = 0; i < tabsArray.length(); i++) {
                JSONObject obj = tabsArray.getJSONObject(i);
                TabInfo tab = new TabInfo();
                // optString supplies defaults, so a tab entry missing a field still loads instead
                // of aborting the loop.
                tab.title = obj.optString("title", "新标签页");
                tab.url = obj.optString("url", "");
                tabs.add(tab);
            }

            // The saved index is clamped into the restored list: an index of 5 with 3 tabs becomes
            // 2, and any index with no tabs becomes 0.
            currentTabIndex = prefs.getInt("currentTabIndex", 0);
            if (currentTabIndex >= tabs.size()) {
                currentTabIndex = Math.max(0, tabs.size() - 1);
            }
        } catch (Exception e) {
            // On any parse failure the tabs are discarded and the branch below starts over with
            // one blank tab.
            e.printStackTrace();
            tabs.clear();
        }

        // 多标签功能：每次打开都创建一个新空白标签页
        if (!tabs.isEmpty()) {
            // Each launch adds a blank tab and makes it current: with 3 restored tabs the new one
            // is index 3; with none, the single blank tab sits at index 0.
            tabs.add(new TabInfo());
            currentTabIndex = tabs.size() - 1;
        } else {
            tabs.add(new TabInfo());
        }
        updateTabCount();

        // 加载URL
        Intent intent = getIntent();
        if (intent != null && intent.getExtras() != null) {
            String newUrl = intent.getStringExtra("newUrl");
            // An extra of "home" or an empty string leaves the home page showing; anything else
            // goes through loadInput like typed input.
            if (newUrl != null && !newUrl.isEmpty() && !newUrl.equals("home")) {
                loadInput(newUrl);
            }
        }
    }

    /**
     * 进入搜索模式
     */
    public final void enterSearchMode() {
        // Swaps the home content for the search panel and the normal bottom bar for the search
        // bar; the adapter refresh shows queries added or removed while the panel was hidden.
        Log.d("WebViewActivity", "enterSearchMode called");
        searchMode = true;
        homeContent.setVisibility(View.GONE);
        searchModeContent.setVisibility(View.VISIBLE);
        bottomBar.setVisibility(View.GONE);
        bottomSearchBar.setVisibility(View.VISIBLE);

        searchHistoryAdapter.notifyDataSetChanged();

        // 延迟弹出键盘，确保界面已完全显示
        if (bottomSearchInput != null) {
            Log.d("WebViewActivity", "etSearchBottom is not null");
            // The input is cleared on every entry, so a previous query is not left behind.
            bottomSearchInput.setText("");
            bottomSearchInput.setFocusable(true);
            bottomSearchInput.setFocusableInTouchMode(true);
            bottomSearchInput.requestFocus();
            // The keyboard request is delayed 150ms so it arrives after the newly shown panel has
            // been laid out and the input holds focus; the result is only logged.
            bottomSearchInput.postDelayed(() -> {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    boolean shown = imm.showSoftInput(bottomSearchInput, 0);
                    Log.d("WebViewActivity", "showSoftInput result: " + shown);
                } else {
                    Log.e("WebViewActivity", "InputMethodManager is NULL");
                }
            }, 150);
        } else {
            Log.e("WebViewActivity", "etSearchBottom is NULL!");
        }
    }

    /**
     * 退出搜索模式
     */
    public final void exitSearchMode() {
        // Always returns to the home layout, not to a web page; callers that go on to load
        // something call loadInput, which hides home again.
        searchMode = false;
        hideKeyboard();
        searchModeContent.setVisibility(View.GONE);
        homeContent.setVisibility(View.VISIBLE);
        bottomSearchBar.setVisibility(View.GONE);
        bottomBar.setVisibility(View.VISIBLE);
    }

    /**
     * 从底部搜索框搜索
     */
    public final void doSearchFromBottom() {
        // Surrounding spaces are trimmed and empty input does nothing, keeping the search panel
        // open.
        String text = bottomSearchInput.getText().toString().trim();
        Log.d("WebViewActivity", "doSearchFromBottom: input=" + text);
        if (!TextUtils.isEmpty(text)) {
            if (!incognitoMode) {
                // 保存搜索历史
                searchHistoryList.remove(text); // 移除重复
                searchHistoryList.add(0, text); // 添加到顶部
                if (searchHistoryList.size() > 20) {
                    searchHistoryList = new ArrayList<>(searchHistoryList.subList(0, 20));
                }
                saveSearchHistory();
            }
            // The search panel is hidden first, then loadInput switches from home to the page.
            exitSearchMode();
            loadInput(text);
        }
    }

    /**
     * 显示首页（保存当前标签，创建新标签）
     */
    public final void showHome() {
        // 如果当前在WebView页面，先保存当前标签然后创建新标签
        if (!homeShown && currentTabIndex < tabs.size()) {
            TabInfo oldTab = tabs.get(currentTabIndex);
            // 保存当前页面状态
            String url = webView.getUrl();
            if (url != null && !url.equals("about:blank")) {
                oldTab.url = url;
                oldTab.title = webView.getTitle();

                // 保存预览
                captureTabPreview(oldTab);

                // 保存WebView状态
                Bundle state = new Bundle();
                webView.saveState(state);
                oldTab.state = state;

                // 创建新标签
                tabs.add(new TabInfo());
                currentTabIndex = tabs.size() - 1;
                updateTabCount();
            }
        }
        
        homeShown = true;
        searchMode = false;
        // Loading about:blank stops the old page; the about:blank checks elsewhere keep this
        // placeholder from being saved as a tab's URL.
        webView.loadUrl("about:blank");
        webView.setVisibility(View.GONE);
        searchModeContent.setVisibility(View.GONE);
        homeContent.setVisibility(View.VISIBLE);
        topBar.setVisibility(View.GONE);
        bottomBackButton.setVisibility(View.GONE);
        bottomForwardButton.setVisibility(View.GONE);
        homeButton.setVisibility(View.GONE);
        tabsButton.setVisibility(View.VISIBLE);
        bottomSearchBar.setVisibility(View.GONE);
        bottomBar.setVisibility(View.VISIBLE);
        // 不显示键盘，不聚焦输入框
    }

    /**
     * 显示WebView页面
     */
    public final void showWebView() {
        // Only changes visibility; the caller loads or restores the page. Clearing homeShown marks
        // the WebView's page as belonging to the current tab.
        homeShown = false;
        homeContent.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);
        topBar.setVisibility(View.VISIBLE);
        bottomBackButton.setVisibility(View.VISIBLE);
        bottomForwardButton.setVisibility(View.VISIBLE);
        homeButton.setVisibility(View.VISIBLE);
        tabsButton.setVisibility(View.VISIBLE);
    }

    /**
     * 显示菜单
     */
    private void showMenuSheet() {
        // The overlay starts fully transparent and fades in over 200ms while the sheet slides up
        // to its laid-out position over 300ms.
        menuVisible = true;
        overlay.setVisibility(View.VISIBLE);
        overlay.setAlpha(0f);
        overlay.animate().alpha(1f).setDuration(200).start();
        menuSheet.animate().translationY(0).setDuration(300).start();
    }

    /**
     * 隐藏菜单
     */
    public final void hideMenuSheet() {
        // The early return keeps a second hide from restarting the animations.
        if (!menuVisible) return;
        menuVisible = false;
        // The overlay stays VISIBLE, and so keeps catching taps, until its fade-out ends.
        overlay.animate().alpha(0f).setDuration(200).withEndAction(() -> {
            overlay.setVisibility(View.GONE);
        }).start();
        // The sheet slides down by its own height, leaving it just below its laid-out position.
        menuSheet.animate().translationY(menuSheet.getHeight()).setDuration(300).start();
    }

    /**
     * 显示历史记录面板
     */
    public final void showHistorySheet(boolean showHistory) {
        // updateHistoryTabs sets historyTabSelected again and rebinds the list before the sheet
        // slides in, so the chosen list shows as it appears.
        historyTabSelected = showHistory;
        updateHistoryTabs(showHistory);
        historySheetVisible = true;
        overlay.setVisibility(View.VISIBLE);
        overlay.setAlpha(0f);
        overlay.animate().alpha(1f).setDuration(200).start();
        // Uses the same overlay as the menu sheet; the overlay's click handler closes whichever
        // sheet is open.
        historySheet.animate().translationY(0).setDuration(300).start();
    }

    /**
     * 隐藏历史记录面板
     */
    public final void hideHistorySheet() {
        if (!historySheetVisible) return;
        historySheetVisible = false;
        overlay.animate().alpha(0f).setDuration(200).withEndAction(() -> {
            overlay.setVisibility(View.GONE);
        }).start();
        historySheet.animate().translationY(historySheet.getHeight()).setDuration(300).start();
    }

    /**
     * 显示多标签面板
     */
    private void showTabsPanel() {
        tabsPanelVisible = true;
        tabsContainer.setVisibility(View.VISIBLE);
        // Rebinding picks up previews, titles and the selection border changed since the grid was
        // last shown.
        tabAdapter.notifyDataSetChanged();
    }

    /**
     * 隐藏多标签面板
     */
    public final void hideTabsPanel() {
        tabsPanelVisible = false;
        tabsContainer.setVisibility(View.GONE);
    }

    /**
     * 切换标签页
     */
    private void switchToTab(int tabPosition) {
        // Positions past the end are ignored; a stale position from an old binding cannot index
        // past the list.
        if (tabPosition >= tabs.size()) return;

        // 保存当前标签状态
        if (currentTabIndex < tabs.size() && !homeShown) {
            TabInfo currentTab = tabs.get(currentTabIndex);
            String currentUrl = webView.getUrl();
            if (currentUrl != null && !currentUrl.equals("about:blank")) {
                currentTab.url = currentUrl;
                currentTab.title = webView.getTitle();

                // 保存预览
                captureTabPreview(currentTab);

                // 保存WebView状态
                Bundle state = new Bundle();
                webView.saveState(state);
                currentTab.state = state;
            }
        }

        // 切换到新标签
        homeShown = true;
        currentTabIndex = tabPosition;
        TabInfo selectedTab = tabs.get(currentTabIndex);

        // 恢复状态
        if (selectedTab.state != null && currentTabIndex < tabs.size()) {
            webView.restoreState(selectedTab.state);
            showWebView();
        } else if (selectedTab.url != null && !selectedTab.url.isEmpty()) {
            loadInput(selectedTab.url);
        } else {
            showHome();
        }

        hideTabsPanel();
        tabAdapter.notifyDataSetChanged();
        updateTabCount();
    }

    /**
     * 关闭标签页
     */
    private void closeTab(int tabPosition) {
        // The last remaining tab is never removed; closing it leaves it blank on home. This keeps
        // tabs non-empty.
        if (tabs.size() <= 1) {
            tabs.set(0, new TabInfo());
            homeShown = true;
            tabAdapter.notifyDataSetChanged();
            showHome();
            return;
        }

        // Indices after the removed tab shift down by one. For example, with [A, B, C], current 2
        // and tab 0 closed, current becomes 1 and still points at C.
        tabs.remove(tabPosition);
        boolean closedCurrent = tabPosition == currentTabIndex;
        if (tabPosition < currentTabIndex) currentTabIndex--;

        // Closing the last tab while it is current leaves the index one past the end: with [A, B,
        // C] and current 2 closed, the index is clamped to 1.
        if (currentTabIndex >= tabs.size()) {
            currentTabIndex = tabs.size() - 1;
        }

        updateTabCount();
        tabAdapter.notifyDataSetChanged();

        // 刷新当前显示: only when the shown tab was closed; its page is dropped, not saved.
        if (closedCurrent) {
            // Setting homeShown first keeps showHome from saving the closed tab's page into the
            // tab that now becomes current.
            homeShown = true;
            TabInfo currentTab = tabs.get(currentTabIndex);
            if (currentTab.state != null) {
                webView.restoreState(currentTab.state);
                showWebView();
            } else if (currentTab.url != null && !currentTab.url.isEmpty()) {
                loadInput(currentTab.url);
            } else {
                showHome();
            }
        }
    }

    /**
     * 更新标签数量显示
     */
    public final void updateTabCount() {
        // Shows the full list size, blank tabs included.
        tabCountText.setText(String.valueOf(tabs.size()));
    }

    /**
     * 截取标签页预览
     */
    public final void captureTabPreview(TabInfo tab) {
        try {
            // Before layout the WebView has zero size and cannot be drawn, so the tab gets no
            // preview and its card shows the placeholder.
            if (webView.getWidth() <= 0 || webView.getHeight() <= 0) {
                tab.preview = null;
                return;
            }

            // RGB_565 uses 2 bytes per pixel, half the cost of ARGB_8888; a 1080x1920 view needs
            // about 4MB before scaling.
            Bitmap bitmap = Bitmap.createBitmap(webView.getWidth(), webView.getHeight(), Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(bitmap);
            webView.draw(canvas);

            // 缩小图片
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, bitmap.getWidth() / 3), Math.max(1, bitmap.getHeight() / 3), true);
            bitmap.recycle();
            tab.preview = scaled;
        } catch (Exception e) {
            // Any exception while drawing or scaling leaves the tab without a preview instead of
            // ending the tab switch.
            tab.preview = null;
        }
    }

    /**
     * 更新历史/书签切换
     */
    public final void updateHistoryTabs(boolean showHistory) {
        // The adapter reads historyTabSelected in both bind and count, so setting it before the
        // notify below swaps which list is drawn.
        historyTabSelected = showHistory;

        // 高亮选中的tab
        historyTabText.setTextColor(showHistory ? getResources().getColor(com.hzllq.app.R.color.browser_title) : getResources().getColor(com.hzllq.app.R.color.browser_menu_text));
        // The selected label is one size larger: 15 against 14.
        historyTabText.setTextSize(showHistory ? 15 : 14);
        bookmarkTabText.setTextColor(showHistory ? getResources().getColor(com.hzllq.app.R.color.browser_menu_text) : getResources().getColor(com.hzllq.app.R.color.browser_title));
        bookmarkTabText.setTextSize(showHistory ? 14 : 15);

        clearButton.setText(showHistory ? "清空历史记录" : "清空书签");

        historyAdapter.notifyDataSetChanged();
    }

    /**
     * 加载用户输入的内容
     */
    public final void loadInput(String input) {
        Log.d("WebViewActivity", "loadUrl called: input=" + input);
        if (input.startsWith("http://") || input.startsWith("https://")) {
            // 直接作为URL
        } else if (input.contains(".") && !input.contains(" ")) {
            input = "https://" + input;
        } else {
            input = "https://cn.bing.com/search?q=" + Uri.encode(input);
        }
        Log.d("WebViewActivity", "loadUrl: final url=" + input);
        // The WebView is shown before loading so home and search views are hidden whichever path
        // called this.
        showWebView();
        webView.loadUrl(input);
        hideKeyboard();
    }

    /**
     * 隐藏键盘
     */
    public final void hideKeyboard() {
        // The keyboard can only be hidden through a focused view's window token; with nothing
        // focused this does nothing.
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    /**
     * 保存标签数据
     */
    public final void saveTabs() {
        try {
            JSONArray tabsArray = new JSONArray();
            // Blank and about:blank tabs are not written, so the saved list can be shorter than
            // tabs while the saved index counts all tabs. For example, [A, blank, B] with current
            // 2 saves [A, B] and index 2, which init clamps to 1.
            for (TabInfo tab : tabs) {
                // 只保存有URL的标签
                if (tab.url != null && !tab.url.isEmpty() && !tab.url.equals("about:blank")) {
                    JSONObject obj = new JSONObject();
                    obj.put("title", tab.title != null ? tab.title : "新标签页");
                    obj.put("url", tab.url);
                    tabsArray.put(obj);
                }
            }
            // apply writes in the background, so the save does not block the UI thread during
            // onPause or onDestroy.
            prefs.edit()
                    .putString("tabs", tabsArray.toString())
                    .putInt("currentTabIndex", currentTabIndex)
                    .apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 保存历史记录和书签
     */
    public final void saveHistoryAndBookmarks() {
        // History and bookmarks each have their own try and edit, so a failure writing one list
        // does not stop the other.
        try {
            JSONArray historyArray = new JSONArray();
            for (HistoryEntry item : historyList) {
                JSONObject obj = new JSONObject();
                obj.put("title", item.title);
                obj.put("url", item.url);
                obj.put("time", item.time);
                historyArray.put(obj);
            }
            prefs.edit()
                    .putString("history", historyArray.toString())
                    .apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            JSONArray bookmarkArray = new JSONArray();
            for (HistoryEntry item : bookmarkList) {
                JSONObject obj = new JSONObject();
                obj.put("title", item.title);
                obj.put("url", item.url);
                obj.put("time", item.time);
                bookmarkArray.put(obj);
            }
            prefs.edit()
                    .putString("bookmarks", bookmarkArray.toString())
                    .apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 保存搜索历史
     */
    public final void saveSearchHistory() {
        try {
            JSONArray searchArray = new JSONArray();
            for (String item : searchHistoryList) {
                searchArray.put(item);
            }
            prefs.edit()
                    .putString("search_history", searchArray.toString())
                    .apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 保存快捷按钮
     */
    public final void saveShortcuts() {
        try {
            JSONArray shortcutsArray = new JSONArray();
            for (ShortcutEntry item : shortcuts) {
                JSONObject obj = new JSONObject();
                obj.put("name", item.name);
                obj.put("url", item.url);
                shortcutsArray.put(obj);
            }
            prefs.edit()
                    .putString("shortcuts", shortcutsArray.toString())
                    .apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final int dp(int dp) {
        // The result is truncated, not rounded: dp(17) at density 2.625 is 44.625, giving 44
        // pixels.
        return (int) (dp * getResources().getDisplayMetrics().density);
    }

    /**
     * 刷新快捷按钮显示
     */
    public final void refreshShortcuts() {
        // Rebuilds the whole row from the list each time, so indices captured by the listeners
        // always match the list as it was when they were made.
        shortcutsContainer.removeAllViews();
        for (int i = 0; i < shortcuts.size(); i++) {
            final int index = i;
            final ShortcutEntry shortcut = shortcuts.get(i);
            View item = LayoutInflater.from(this).inflate(com.hzllq.app.R.layout.item_shortcut_button, shortcutsContainer, false);
            TextView icon = item.findViewById(com.hzllq.app.R.id.tvShortcutIcon);
            TextView name = item.findViewById(com.hzllq.app.R.id.tvShortcutName);
            // 取名称的第一个字符
            String ch = shortcut.name.length() > 0 ? shortcut.name.substring(0, 1) : "★";
            icon.setText(ch);
            name.setText(shortcut.name);

            // 点击打开网址
            item.setOnClickListener(v -> {
                loadInput(shortcut.url);
            });

            // 长按删除
            item.setOnLongClickListener(v -> {
                new AlertDialog.Builder(this)
                        .setTitle("删除快捷按钮")
                        .setMessage("确定删除 \"" + shortcut.name + "\" 吗？")
                        .setPositiveButton("确定", (dialog, which) -> {
                            // Removing by index and then rebuilding gives every remaining button a
                            // fresh index.
                            shortcuts.remove(index);
                            saveShortcuts();
                            refreshShortcuts();
                        })
                        .setNegativeButton("取消", null)
                        .show();
                return true;
            });

            shortcutsContainer.addView(item);
        }

        // 最多10个
        if (shortcuts.size() >= 10) {
            return;
        }

        // 添加按钮
        View addBtn = LayoutInflater.from(this).inflate(com.hzllq.app.R.layout.item_shortcut_button, shortcutsContainer, false);
        TextView addIcon = addBtn.findViewById(com.hzllq.app.R.id.tvShortcutIcon);
        TextView addName = addBtn.findViewById(com.hzllq.app.R.id.tvShortcutName);
        addIcon.setText("+");
        addName.setText("添加");
        addBtn.setOnClickListener(v -> {
            EditText urlEdit = new EditText(this);
            urlEdit.setHint("输入网址");
            new AlertDialog.Builder(this)
                    .setTitle("添加")
                    .setView(urlEdit)
                    .setPositiveButton("确定", (dialog, which) -> {
                        String text = urlEdit.getText().toString().trim();
                        if (!text.isEmpty()) {
                            // The typed text becomes both name and address; loadInput adds a
                            // scheme or turns it into a search when the button is tapped.
                            shortcuts.add(new ShortcutEntry(text, text));
                            saveShortcuts();
                            refreshShortcuts();
                        }
                    })
                    .setNegativeButton("取消", null)
                    .show();
        });
        shortcutsContainer.addView(addBtn);
    }

    /**
     * 递归设置ImageView颜色
     */
    public final void tintImages(ViewGroup parent, int color) {
        // Depth-first; an ImageView is tinted and not searched further, and any other ViewGroup is
        // searched recursively.
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child instanceof ImageView) {
                ((ImageView) child).setColorFilter(color);
            } else if (child instanceof ViewGroup) {
                tintImages((ViewGroup) child, color);
            }
        }
    }

    /**
     * 递归设置菜单和文字颜色
     */
    public final void tintMenu(ViewGroup parent, int icColor, int txColor) {
        // ImageViews are checked before TextViews, and TextViews, EditTexts included, before
        // ViewGroups, so each view gets one kind of tint.
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child instanceof ImageView) {
                ((ImageView) child).setColorFilter(icColor);
            } else if (child instanceof TextView) {
                // 保持红色的退出按钮不受影响
                TextView tv = (TextView) child;
                int currentColor = tv.getCurrentTextColor();
                if (currentColor != Color.parseColor("#FF5555")) {
                    tv.setTextColor(txColor);
                }
            } else if (child instanceof ViewGroup) {
                tintMenu((ViewGroup) child, icColor, txColor);
            }
        }
    }

    /**
     * Shortcut button data; saveShortcuts stores both fields as "name" and "url" and init reads
     * them back.
     */
    public static class ShortcutEntry {
        public String name;
        public String url;

        public ShortcutEntry(String name, String url) {
            this.name = name;
            this.url = url;
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes one thing at a time, in priority order: search mode, tab panel, menu,
        // history sheet, then page history, then leaving the page for home, and finally the
        // activity.
        if (searchMode) {
            exitSearchMode();
        } else if (tabsPanelVisible) {
            hideTabsPanel();
        } else if (menuVisible) {
            hideMenuSheet();
        } else if (historySheetVisible) {
            hideHistorySheet();
        } else if (!homeShown && webView.canGoBack()) {
            webView.goBack();
        } else if (!homeShown) {
            // 返回首页
            homeShown = true;
            searchMode = false;
            webView.loadUrl("about:blank");
            webView.setVisibility(View.GONE);
            searchModeContent.setVisibility(View.GONE);
            homeContent.setVisibility(View.VISIBLE);
            topBar.setVisibility(View.GONE);
            bottomBackButton.setVisibility(View.GONE);
            bottomForwardButton.setVisibility(View.GONE);
            homeButton.setVisibility(View.GONE);
            tabsButton.setVisibility(View.VISIBLE);
            bottomSearchBar.setVisibility(View.GONE);
            bottomBar.setVisibility(View.VISIBLE);
        } else {
            // 首页时关闭页面
            finish();
        }
    }

    @Override
    public void onDestroy() {
        // Tabs are saved while the fields are still intact, before the WebView is destroyed.
        saveTabs();
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // 保存当前标签的状态
        if (!homeShown && currentTabIndex < tabs.size()) {
            TabInfo currentTab = tabs.get(currentTabIndex);
            String url = webView.getUrl();
            if (url != null && !url.equals("about:blank")) {
                currentTab.url = url;
                currentTab.title = webView.getTitle();
            }
        }
        saveTabs();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results from the scan screen started with request code 1001 are used, and only when
        // they carry non-empty "scanned_url" text.
        if (requestCode == 1001 && resultCode == RESULT_OK && data != null) {
            String scanResult = data.getStringExtra("scanned_url");
            if (scanResult != null && !scanResult.isEmpty()) {
                loadInput(scanResult);
            }
        }
    }

    /**
     * 历史记录/书签Adapter
     */
    public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.HistoryHolder> {

        @NonNull
        @Override
        public HistoryHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(com.hzllq.app.R.layout.item_browser_history, parent, false);
            return new HistoryHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull HistoryHolder holder, int position) {
            // The list is picked at each bind from historyTabSelected, so the same adapter serves
            // both history and bookmarks.
            List<HistoryEntry> list = historyTabSelected ? historyList : bookmarkList;
            // Positions past the end leave the row unbound.
            if (position >= list.size()) return;

            HistoryEntry entry = list.get(position);
            holder.titleText.setText(entry.title);
            holder.urlText.setText(entry.url);

            holder.itemView.setOnClickListener(v -> {
                loadInput(entry.url);
            });

            // 长按删除
            holder.itemView.setOnLongClickListener(v -> {
                new AlertDialog.Builder(WebViewActivity.this)
                        .setTitle("删除")
                        .setMessage("确定要删除这条记录吗？")
                        .setPositiveButton("确定", (dialog, which) -> {
                            // saveHistoryAndBookmarks persists whichever list was edited, since
                            // it writes both.
                            list.remove(position);
                            saveHistoryAndBookmarks();
                            notifyDataSetChanged();
                        })
                        .setNegativeButton("取消", null)
                        .show();
                return true;
            });
        }

        @Override
        public int getItemCount() {
            List<HistoryEntry> list = historyTabSelected ? historyList : bookmarkList;
            // Counts the same list onBindViewHolder picks, so the row count matches the selected
            // tab.
            return list.size();
        }

        public class HistoryHolder extends RecyclerView.ViewHolder {
            public TextView titleText;
            public TextView urlText;

            public HistoryHolder(View itemView) {
                super(itemView);
                titleText = itemView.findViewById(com.hzllq.app.R.id.tvTitle);
                urlText = itemView.findViewById(com.hzllq.app.R.id.tvUrl);
            }
        }
    }

    /**
     * 标签页Adapter
     */
    public class TabAdapter extends RecyclerView.Adapter<TabAdapter.TabHolder> {

        @NonNull
        @Override
        public TabHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(com.hzllq.app.R.layout.item_browser_tab, parent, false);
            return new TabHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull TabHolder holder, int position) {
            // Each card captures its position for switching and closing; the grid is rebound after
            // every change to tabs, which renews these positions.
            TabInfo tab = tabs.get(position);

            // 标题
            holder.titleText.setText(tab.title != null && !tab.title.isEmpty() ? tab.title : "新标签页");

            // 预览图
            if (tab.preview != null) {
                holder.preview.setImageBitmap(tab.preview);
                holder.placeholder.setVisibility(View.GONE);
            } else {
                // Tabs with no captured preview, such as those restored from prefs or never left,
                // show a plain fill with the placeholder icon on top.
                holder.preview.setImageResource(com.hzllq.app.R.color.browser_search_bg);
                holder.placeholder.setVisibility(View.VISIBLE);
            }

            // 选中状态
            holder.selectedBorder.setVisibility(position == currentTabIndex ? View.VISIBLE : View.GONE);

            // 点击切换标签
            holder.itemView.setOnClickListener(v -> {
                switchToTab(position);
            });

            // 关闭按钮
            holder.closeButton.setOnClickListener(v -> {
                closeTab(position);
            });
        }

        @Override
        public int getItemCount() {
            return tabs.size();
        }

        public class TabHolder extends RecyclerView.ViewHolder {
            public ImageView preview;
            public ImageView placeholder;
            public TextView titleText;
            public ImageView closeButton;
            public View selectedBorder;

            public TabHolder(View itemView) {
                super(itemView);
                preview = itemView.findViewById(com.hzllq.app.R.id.ivPreview);
                placeholder = itemView.findViewById(com.hzllq.app.R.id.ivPlaceholder);
                titleText = itemView.findViewById(com.hzllq.app.R.id.tvTitle);
                closeButton = itemView.findViewById(com.hzllq.app.R.id.btnCloseTab);
                selectedBorder = itemView.findViewById(com.hzllq.app.R.id.selectedBorder);
            }
        }
    }

    /**
     * 标签页信息
     */
    public static class TabInfo {
        /**
         * New tabs start with the default title and an empty URL, which switchToTab and closeTab
         * treat as a blank tab that shows home; preview and state are kept only in memory.
         */
        public String title = "新标签页";
        public String url = "";
        public Bitmap preview;
        public Bundle state;
    }

    /**
     * 历史记录/书签条目
     */
    public static class HistoryEntry {
        public String title;
        public String url;
        /**
         * Milliseconds since the epoch, as stored by the bookmark menu item.
         */
        public long time;

        public HistoryEntry(String title, String url, long time) {
            this.title = title;
            this.url = url;
            this.time = time;
        }
    }

    /**
     * 搜索历史Adapter
     */
    public class SearchHistoryAdapter extends RecyclerView.Adapter<SearchHistoryAdapter.SearchHistoryHolder> {

        @NonNull
        @Override
        public SearchHistoryHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(com.hzllq.app.R.layout.item_search_history, parent, false);
            return new SearchHistoryHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull SearchHistoryHolder holder, int position) {
            // Positions past the end leave the row unbound.
            if (position >= searchHistoryList.size()) return;

            String text = searchHistoryList.get(position);
            holder.text.setText(text);
            // 根据夜间模式设置文字和图标颜色
            holder.text.setTextColor(darkMode ? Color.parseColor("#EEEEEE") : Color.parseColor("#333333"));
            holder.historyIcon.setColorFilter(Color.parseColor("#888888"));
            holder.deleteButton.setColorFilter(Color.parseColor("#888888"));

            // Tapping an entry runs it again without moving it to the front of the list.
            holder.itemView.setOnClickListener(v -> {
                exitSearchMode();
                loadInput(text);
            });

            holder.deleteButton.setOnClickListener(v -> {
                // Removes the entry at the bound position, saves the list, and redraws all rows.
                searchHistoryList.remove(position);
                saveSearchHistory();
                searchHistoryAdapter.notifyDataSetChanged();
            });
        }

        @Override
        public int getItemCount() {
            return searchHistoryList.size();
        }

        public class SearchHistoryHolder extends RecyclerView.ViewHolder {
            public TextView text;
            public ImageView deleteButton;
            public ImageView historyIcon;

            public SearchHistoryHolder(View itemView) {
                super(itemView);
                text = itemView.findViewById(com.hzllq.app.R.id.tvSearchText);
                deleteButton = itemView.findViewById(com.hzllq.app.R.id.btnDelete);
                historyIcon = itemView.findViewById(com.hzllq.app.R.id.ivHistory);
            }
        }
    }
}
