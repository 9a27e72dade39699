/*
 * Keeps the activity's progress bar and address bar in step with page loads, and records each
 * finished page, newest first, in the activity's history list unless incognito mode is on.
 * about:blank counts as a tab's home: it never reaches the address bar or the history, and
 * finishing it either shows the home view or drops the back list.
 */
package com.jalrezo.llq.osc.ui.activity;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** The browser's page client: progress bar, address bar and the history of loaded pages. */
public class WebPageClient extends WebViewClient {
    public final WebViewActivity activity;

    public WebPageClient(WebViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // about:blank starts leave the progress bar and address bar as they were.
        if ("about:blank".equals(url)) return;
        activity.progressBar.setVisibility(View.VISIBLE);
        activity.urlInput.setText(url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // The bar is hidden before the about:blank check, so it also hides when home finishes
        // loading.
        activity.progressBar.setVisibility(View.GONE);
        if ("about:blank".equals(url)) {
            // about:blank is a tab's home: back reaching it shows home, and once home shows, the
            // pages before it (another tab's) leave the back list.
            if (activity.homeShown) {
                view.clearHistory();
            } else {
                activity.showHome();
            }
            return;
        }
        activity.urlInput.setText(url);
        if (activity.incognitoMode) return;
        // Walking backwards lets remove(i) run without skipping an entry, because only indices
        // already visited shift. Every older entry with the same URL goes, so each URL appears
        // once, at the top.
        for (int i = activity.historyList.size() - 1; i >= 0; i--) {
            if (url.equals(activity.historyList.get(i).url)) activity.historyList.remove(i);
        }
        String title = view.getTitle();
        // An empty or null title falls back to the URL, so an entry never has a blank name.
        activity.historyList.add(0, new WebViewActivity.HistoryEntry(TextUtils.isEmpty(title) ? url : title, url,
                System.currentTimeMillis()));
        // History is saved after every recorded page, not only when the activity closes.
        activity.saveHistoryAndBookmarks();
    }
}
