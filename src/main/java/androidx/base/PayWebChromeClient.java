/*
 * Mirrors the pay page's load progress on the activity's progress bar.
 */
package androidx.base;

import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.jalrezo.llq.osc.ui.activity.PayWebActivity;

/** The pay page's chrome client: drives the page's progress bar. */
public class PayWebChromeClient extends WebChromeClient {
    public final PayWebActivity activity;

    public PayWebChromeClient(PayWebActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        activity.progressBar.setProgress(newProgress);
        // The bar is shown below 100 and hidden at 100; example: 40 shows the bar at 40, and 100
        // hides it.
        activity.progressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
    }
}
