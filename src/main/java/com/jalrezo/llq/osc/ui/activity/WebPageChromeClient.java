/*
 * Feeds WebViewActivity's WebView events back to it. Loading progress drives the progress bar. A
 * page title renames the current tab and may rename the newest history entry, which is then saved.
 */
package com.jalrezo.llq.osc.ui.activity;

import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/** The browser's chrome client: the progress bar and the titles of loaded pages. */
public class WebPageChromeClient extends WebChromeClient {
    public final WebViewActivity activity;

    public WebPageChromeClient(WebViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        activity.progressBar.setProgress(newProgress);
        // The bar hides at 100 and whenever the home view is shown.
        activity.progressBar.setVisibility(newProgress < 100 && !activity.homeShown ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        if (TextUtils.isEmpty(title) || activity.homeShown || "about:blank".equals(view.getUrl())) return;
        // The shown tab's card takes the page's title.
        if (activity.currentTabIndex < activity.tabs.size()) activity.tabs.get(activity.currentTabIndex).title = title;
        // A title that arrives after the page finished names its history entry.
        if (activity.historyList.isEmpty()) return;
        WebViewActivity.HistoryEntry top = activity.historyList.get(0);
        // Saves only when the newest entry is for this URL and its title actually changes, so a
        // repeated title does not rewrite storage.
        if (top.url.equals(view.getUrl()) && !title.equals(top.title)) {
            top.title = title;
            activity.saveHistoryAndBookmarks();
        }
    }
}
