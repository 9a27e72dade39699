/*
 * Checks the screensaver slideshow built from the "exten" list in the server config. Each test
 * stores the list on the stub server and fetches the config through ApiRequest with
 * ConfigCallback. It waits until UserService holds an init bean before building the activity. The
 * main looper clock is then advanced in 8-second steps to walk through the slides. At each step
 * the test checks the shown name, the OK hint, and whether OK or a click starts SearchActivity.
 */
package com.jalrezo.llq.osc.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.base.ConfigCallback;
import androidx.base.ApiUtils;
import androidx.base.UserService;
import androidx.base.ApiRequest;

import com.hzllq.app.R;
import com.jalrezo.llq.osc.ServerTestBase;
import com.jalrezo.llq.osc.ui.activity.ScreensaverActivity;
import com.jalrezo.llq.osc.ui.activity.SearchActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import stubserver.StubServer;

public class ScreensaverActivityTest extends ServerTestBase {

    @Test
    public void cyclesTheConfiguredPicturesAndSearchesTheShownName() {
        String pictures = server.url() + "/screensaver/";
        // Four entries: two named pictures, one with an empty name, and one whose name has the 广告
        // prefix. The asserts below show that the 广告 entry cannot be searched.
        server.users.config.put("exten", Arrays.asList(
                StubServer.map("name", "三体", "data", pictures + "1.png"),
                StubServer.map("name", "繁花", "data", pictures + "0.png"),
                StubServer.map("name", "", "data", pictures + "0.png"),
                StubServer.map("name", "广告：会员", "data", pictures + "2.png")));
        // The config is fetched with the same request the app makes. The waitFor that follows
        // polls UserService until the stored config is there, so the activity is built from it.
        new ApiRequest<String>(ApiUtils.buildUrl("app_auth")).params("action", "get_config").execute(new ConfigCallback(null));
        waitFor(() -> UserService.getInitBean("") != null);

        ScreensaverActivity a = Robolectric.buildActivity(ScreensaverActivity.class).setup().get();
        TextView name = a.findViewById(R.id.ad_name);
        ImageView picture = a.findViewById(R.id.iv_screensaver);
        // Advancing the clock by 1 ms lets the first slide's queued work run without reaching the
        // next 8-second step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        // The name view first shows the text 按, with the OK hint visible.
        assertEquals("按", name.getText().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.ok_go_ss).getVisibility());
        // The key is pressed only once the image view holds a drawable.
        waitFor(() -> picture.getDrawable() != null);
        // DPAD_CENTER on a searchable slide starts SearchActivity. The title is the current name,
        // and the flags are exactly NEW_TASK | CLEAR_TOP.
        a.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        Intent search = shadowOf(a).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("繁花", search.getStringExtra("title"));
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, search.getFlags());

        // Traced by the asserts: 8 s later currentName is still 繁花, 8 s after that the 广告 entry
        // shows, and 8 s after that currentName is 三体.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertEquals("繁花", a.currentName);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertEquals("广告：会员", name.getText().toString());
        assertEquals(View.GONE, a.findViewById(R.id.ok_go_ss).getVisibility());
        // On the 广告 slide the OK hint is gone. A click only raises a toast and starts nothing.
        a.findViewById(R.id.lv_go).performClick();
        assertEquals("可按返回键键退出噢~~~", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertEquals("三体", a.currentName);
        // Once a searchable name is current again, a click starts an activity again.
        a.findViewById(R.id.lv_go).performClick();
        assertNotNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void withNoPicturesConfiguredTheScreenStaysUpAndOkOpensNothing() {
        // A first instance is built and idled for a second before any config is loaded. The
        // instance under test is built only after the empty exten list is stored.
        Robolectric.buildActivity(ScreensaverActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        server.users.config.put("exten", new ArrayList<>());
        new ApiRequest<String>(ApiUtils.buildUrl("app_auth")).params("action", "get_config").execute(new ConfigCallback(null));
        waitFor(() -> UserService.getInitBean("") != null);
        ScreensaverActivity a = Robolectric.buildActivity(ScreensaverActivity.class).setup().get();
        // Even after a full 8-second step, OK starts nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        a.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        assertNull(shadowOf(a).getNextStartedActivity());
    }
}
