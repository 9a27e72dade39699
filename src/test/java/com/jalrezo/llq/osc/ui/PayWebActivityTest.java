/*
 * Tests the payment web screen, which is opened with a payUrl extra: the page loads with its agent
 * suffix and JavaScript on, the progress bar ends full and hidden, and back steps through web
 * history before finishing the screen.
 */
package com.jalrezo.llq.osc.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.jalrezo.llq.osc.ServerTestBase;
import com.jalrezo.llq.osc.ui.activity.PayWebActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@Config(shadows = ShadowWebEngine.class)
public class PayWebActivityTest extends ServerTestBase {

    private static PayWebActivity open(String payUrl) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PayWebActivity.class).putExtra("payUrl", payUrl);
        return Robolectric.buildActivity(PayWebActivity.class, intent).setup().get();
    }

    private static void back(PayWebActivity a) {
        // Only a key-down event is sent, then the looper is idled, so the screen must handle back
        // on key down.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void loadsPayUrlWalksBackThroughItsPagesThenCloses() {
        String payUrl = server.url() + "/pay?order=7";
        PayWebActivity a = open(payUrl);
        assertEquals(payUrl, a.webView.getUrl());
        assertTrue(a.webView.getSettings().getUserAgentString().endsWith(" PayWebView/1.0"));
        assertTrue(a.webView.getSettings().getJavaScriptEnabled());
        assertEquals(100, a.progressBar.getProgress());
        assertEquals(View.GONE, a.progressBar.getVisibility());

        a.webView.loadUrl(server.url() + "/pay/confirm");
        shadowOf(Looper.getMainLooper()).idle();
        back(a);
        // The first back returns to payUrl and keeps the screen open; the second, with no history
        // left, finishes it.
        assertEquals(payUrl, a.webView.getUrl());
        assertFalse(a.isFinishing());
        back(a);
        assertTrue(a.isFinishing());
    }

    @Test
    public void closesWithoutPayUrl() {
        // A null payUrl and an empty one both finish the screen during setup.
        assertTrue(open(null).isFinishing());
        assertTrue(open("").isFinishing());
    }
}
