/*
 * For each navigation, decides whether the pay page's web view loads the link itself or hands it
 * to another app.
 */
package androidx.base;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.jalrezo.llq.osc.ui.activity.PayWebActivity;

/** The pay page's client: web pages stay in the page, a pay app's link (alipays:, weixin:) opens that app. */
public class PayWebViewClient extends WebViewClient {
    public final PayWebActivity activity;

    public PayWebViewClient(PayWebActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        // Returning false lets the WebView load http and https links itself.
        if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) return false;
        try {
            // Any other scheme is sent to an ACTION_VIEW intent; when no app can handle it, the
            // exception is caught and a toast is shown.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (Exception e) {
            Toast.makeText(activity, "未安装支付应用", Toast.LENGTH_SHORT).show();
        }
        // The method returns true in both outcomes, so the web view never tries to load a non-web
        // scheme itself.
        return true;
    }
}
