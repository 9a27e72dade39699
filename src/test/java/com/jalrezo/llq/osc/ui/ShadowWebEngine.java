// Test stand-in for the web engine, which the Robolectric host lacks: a WebView that keeps a
// back-forward list, saves and restores it, and reports each page it shows to its clients (start,
// progress, title, finish) as an engine does. A page's title is "Title of " + its URL.
package com.jalrezo.llq.osc.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;

@Implements(WebView.class)
public class ShadowWebEngine extends ShadowWebView {
    @RealObject
    private WebView real;
    /**
     * The back-forward list. at indexes the current page and is -1 before any load.
     */
    public final ArrayList<String> pages = new ArrayList<>();
    public int at = -1;
    /**
     * Counts reload calls for tests to read. A reload reports the same page again.
     */
    public int reloads;
    /**
     * Sequence number of the latest show call.
     */
    private int shown;

    @Implementation
    protected void loadUrl(String url) {
        // Loading drops every forward entry after at before appending. For example, with pages [a,
        // b, c] and at 0, loading d gives [a, d] with at 1.
        pages.subList(at + 1, pages.size()).clear();
        pages.add(url);
        at++;
        show();
    }

    @Implementation
    protected void reload() {
        reloads++;
        show();
    }

    @Implementation
    protected boolean canGoBack() {
        return at > 0;
    }

    @Implementation
    protected boolean canGoForward() {
        // With no pages, at is -1 and size - 1 is -1, so this is false.
        return at < pages.size() - 1;
    }

    @Implementation
    protected void goBack() {
        // A move with nowhere to go is ignored and reports nothing.
        if (canGoBack()) {
            at--;
            show();
        }
    }

    @Implementation
    protected void goForward() {
        if (canGoForward()) {
            at++;
            show();
        }
    }

    @Implementation
    protected String getUrl() {
        return at < 0 ? null : pages.get(at);
    }

    @Implementation
    protected String getTitle() {
        return at < 0 ? null : "Title of " + getUrl();
    }

    @Implementation
    protected void clearHistory() {
        // With nothing loaded there is nothing to keep. Otherwise only the current page survives,
        // at index 0, and nothing is reported.
        if (at < 0) return;
        String current = pages.get(at);
        pages.clear();
        pages.add(current);
        at = 0;
    }

    @Implementation
    protected WebBackForwardList saveState(Bundle state) {
        // The list is copied, so later navigation leaves the saved state unchanged. The returned
        // WebBackForwardList is always null.
        state.putStringArrayList("pages", new ArrayList<>(pages));
        state.putInt("at", at);
        return null;
    }

    @Implementation
    protected WebBackForwardList restoreState(Bundle state) {
        pages.clear();
        // The bundle must come from saveState. A missing "pages" list makes addAll throw, and a
        // missing "at" reads as 0.
        pages.addAll(state.getStringArrayList("pages"));
        at = state.getInt("at");
        // The restored current page is reported as if freshly loaded.
        show();
        return null;
    }

    /** Reports the current page to the clients on the main looper; a newer navigation drops it. */
    private void show() {
        String url = getUrl();
        // url is captured now, but the title is read when the report runs. A queued report that is
        // no longer the latest returns at once, so two quick navigations deliver only the second.
        int load = ++shown;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (load != shown) return;
            // Reports in this order: onPageStarted, progress 30, the title, progress 100,
            // onPageFinished. Each client is skipped if none is set.
            if (getWebViewClient() != null) getWebViewClient().onPageStarted(real, url, null);
            if (getWebChromeClient() != null) {
                getWebChromeClient().onProgressChanged(real, 30);
                getWebChromeClient().onReceivedTitle(real, getTitle());
                getWebChromeClient().onProgressChanged(real, 100);
            }
            if (getWebViewClient() != null) getWebViewClient().onPageFinished(real, url);
        });
    }
}
