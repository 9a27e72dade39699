/*
 * Opens the URL passed in the payUrl intent extra in a WebView, and closes at once when the extra
 * is null or empty. Page navigation and progress go to PayWebViewClient and PayWebChromeClient,
 * both built with this activity. The back key steps back through the WebView history and closes
 * the screen when no history is left. onDestroy stops and destroys the WebView. Through
 * CustomAdapt, layout sizing is based on a 360dp screen width.
 */
package com.jalrezo.llq.osc.ui.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.base.PayWebChromeClient;
import androidx.base.PayWebViewClient;

import com.hzllq.app.R;

import me.jessyan.autosize.internal.CustomAdapt;

public class PayWebActivity extends AppCompatActivity implements CustomAdapt {

    public WebView webView;
    public ProgressBar progressBar;
    public String payUrl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_web);

        // Checked before any view lookup. On a missing URL the method returns early and leaves
        // webView null, which is why onDestroy tests it.
        payUrl = getIntent().getStringExtra("payUrl");
        if (payUrl == null || payUrl.isEmpty()) {
            finish();
            return;
        }

        webView = findViewById(R.id.webView);
        progressBar = findViewById(R.id.progressBar);

        // JavaScript and DOM storage are on, and the page is laid out at its viewport width and
        // zoomed out to fit. Pinch zoom works without the on-screen zoom buttons.
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        // The default user agent is kept, with a suffix appended to it.
        String ua = settings.getUserAgentString();
        settings.setUserAgentString(ua + " PayWebView/1.0");

        webView.setWebViewClient(new PayWebViewClient(this));
        webView.setWebChromeClient(new PayWebChromeClient(this));

        webView.loadUrl(payUrl);
    }

    @Override
    public void onDestroy() {
        // The WebView is stopped before it is destroyed, and it must not be used after destroy.
        if (webView != null) {
            webView.stopLoading();
            webView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed, going to the previous page first and finishing otherwise, so
        // the default back handling never runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView.canGoBack()) {
                webView.goBack();
                return true;
            }
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * With a width base of 360, layouts scale as if the screen were 360dp wide.
     */
    @Override
    public boolean isBaseOnWidth() {
        return true;
    }

    @Override
    public float getSizeInDp() {
        return 360;
    }
}
