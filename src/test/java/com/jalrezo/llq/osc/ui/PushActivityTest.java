/*
 * Drives the push screen against the stub server. It reads the address shown on screen and checks
 * that the QR image decodes to that same URL. It then pushes a link two ways: first from the
 * clipboard button, then by an HTTP form post to that address. Both ways must start an ACTION_VIEW
 * activity for the link. An empty clipboard must only raise a toast. Each push is read back
 * through nextView, which polls the application's queue of started activities.
 */
package com.jalrezo.llq.osc.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.hzllq.app.R;
import com.jalrezo.llq.osc.ServerTestBase;
import com.jalrezo.llq.osc.ui.activity.PushActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class PushActivityTest extends ServerTestBase {

    /**
     * Waits until some activity start is queued, then takes it off the queue so the next call sees
     * only later starts. Fails unless the intent's action is ACTION_VIEW, and returns its data URI
     * as a string.
     */
    private static String nextView() {
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        return next.getDataString();
    }

    @Test
    public void showsTheAddressAndPushesLinks() throws Exception {
        PushActivity a = Robolectric.buildActivity(PushActivity.class).setup().get();
        String shown = ((TextView) a.findViewById(R.id.tvAddress)).getText().toString();
        String url = shown.substring(shown.indexOf("http://"));
        assertTrue(shown.startsWith("手机/电脑扫描上方二维码或者直接浏览器访问地址\n"));
        assertEquals(url, SearchActivityTest.decodeQr(a.findViewById(R.id.ivQRCode)));

        a.findViewById(R.id.pushLocal).performClick();
        // Runs the pending main-looper work so that whatever the click queued has happened before
        // the toast and the start queue are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("剪贴板中没有可推送的内容", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        String link = server.url() + "/screensaver/0.png";
        ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", link));
        a.findViewById(R.id.pushLocal).performClick();
        assertEquals(link, nextView());

        String page = server.url() + "/screensaver/1.png";
        // post appends "action" to the shown URL and sends do=push with the page as the word. The
        // reply is the status code and the body joined by a space.
        assertEquals("200 ok", SearchActivityTest.post(url, "push", page));
        assertEquals(page, nextView());
    }
}
