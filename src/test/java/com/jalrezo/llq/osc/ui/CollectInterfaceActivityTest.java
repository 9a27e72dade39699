/*
 * Tests the screen that submits an interface URL to the stub server for collection. A user must
 * first sign in through the real login screen. The page shows a progress bar until the result text
 * arrives, and the server's collect records show what was kept.
 */
package com.jalrezo.llq.osc.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.hzllq.app.R;
import com.jalrezo.llq.osc.VideoSourceTestBase;
import com.jalrezo.llq.osc.ui.activity.CollectInterfaceActivity;
import com.jalrezo.llq.osc.ui.activity.PhoneLoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import stubserver.Collect;

public class CollectInterfaceActivityTest extends VideoSourceTestBase {

    /**
     * Registers erin on the stub and logs in through PhoneLoginActivity, waiting until that screen
     * finishes so the session exists before the next screen opens.
     */
    private void signIn() {
        server.users.add("erin", "pw", "");
        PhoneLoginActivity login = Robolectric.buildActivity(PhoneLoginActivity.class).setup().get();
        ((TextView) login.findViewById(R.id.etAccount)).setText("erin");
        ((TextView) login.findViewById(R.id.etPassword)).setText("pw");
        login.findViewById(R.id.btnLogin).performClick();
        waitFor(login::isFinishing);
    }

    private static String text(CollectInterfaceActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void collectsTheInterfaceAtAUrlAndShowsWhatItFound() {
        signIn();
        CollectInterfaceActivity page = Robolectric.buildActivity(CollectInterfaceActivity.class).setup().get();
        assertFalse(page.isFinishing());
        ((TextView) page.findViewById(R.id.etUrl)).setText(" " + source.url() + " ");
        // The URL was padded with spaces, yet the stored record equals source.url(), so the input
        // is trimmed before it is sent.
        page.findViewById(R.id.btnCollect).performClick();
        assertEquals(View.VISIBLE, page.findViewById(R.id.progressBar).getVisibility());
        waitFor(() -> !text(page, R.id.tvResult).isEmpty());
        // The counts of 4 categories and 78 videos come from the stub video source.
        assertEquals("采集成功\n分类：4 个\n视频：78 部", text(page, R.id.tvResult));
        assertEquals(View.GONE, page.findViewById(R.id.progressBar).getVisibility());
        Collect.Record kept = server.collect.records.get(0);
        assertEquals(server.users.byAccount("erin").id, kept.userId);
        assertEquals(source.url(), kept.url);

        // a URL that serves no interface is reported, and nothing more is kept
        ((TextView) page.findViewById(R.id.etUrl)).setText(source.url().replace("/api.php/", "/none/"));
        // Swapping the API path gives a URL with no interface behind it; the record count staying
        // at 1 shows that a failure stores nothing.
        page.findViewById(R.id.btnCollect).performClick();
        waitFor(() -> !text(page, R.id.tvResult).isEmpty());
        assertEquals("采集失败：接口无法访问", text(page, R.id.tvResult));
        assertTrue(page.findViewById(R.id.btnCollect).isEnabled());
        assertEquals(1, server.collect.records.size());
    }

    @Test
    public void anEmptyUrlIsRefusedAndSignedOutUsersAreSentAway() {
        // Opened without a session, the page toasts and finishes at once.
        CollectInterfaceActivity signedOut = Robolectric.buildActivity(CollectInterfaceActivity.class).setup().get();
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        assertTrue(signedOut.isFinishing());

        signIn();
        CollectInterfaceActivity page = Robolectric.buildActivity(CollectInterfaceActivity.class).setup().get();
        ((TextView) page.findViewById(R.id.etUrl)).setText("   ");
        // A whitespace-only URL counts as empty and is refused with a toast before any request, so
        // the progress bar never shows.
        page.findViewById(R.id.btnCollect).performClick();
        assertEquals("请输入接口地址", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, page.findViewById(R.id.progressBar).getVisibility());
        assertTrue(server.collect.records.isEmpty());
    }
}
