/*
 * Robolectric tests of the splash screen, StartActivity. It jumps to MainTabActivity after a delay
 * that lies between 400 and 500 ms of looper time, or at once on a tap or a D-pad centre press,
 * starting the next screen only once. In landscape it goes to HomeActivity instead. The first test
 * also checks that the splash fetches the server's config and user and stores them through
 * UserService.
 */
package com.jalrezo.llq.osc.ui.tabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;

import androidx.base.UserService;

import com.hzllq.app.R;
import com.jalrezo.llq.osc.ui.activity.HomeActivity;
import com.jalrezo.llq.osc.ui.activity.MainTabActivity;
import com.jalrezo.llq.osc.ui.activity.StartActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.time.Duration;

import stubserver.Users;

public class StartActivityTest extends TabsTestBase {
    @Test
    public void splashJumpsToTheTabsAfterItsDelayAndStoresTheServersConfigAndUser() throws Exception {
        // The user is signed in before the splash starts, and the name and points change only on
        // the server afterwards. Finding the new values in UserService therefore shows the splash
        // fetched them itself.
        Users.User alice = signIn("alice");
        alice.name = "爱丽丝";
        alice.fen = 120;
        server.users.config.put("app_bb", "2.0.0");
        StartActivity splash = Robolectric.buildActivity(StartActivity.class).setup().get();
        // Nothing has started after 400 ms, and MainTabActivity has started after 500 ms in all.
        // This brackets the splash's delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertNull(next(splash));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(MainTabActivity.class.getName(), next(splash));
        assertTrue(splash.isFinishing());
        // The config and user come back on network threads, so the test polls until both are
        // stored.
        waitFor(() -> UserService.getInitBean("") != null && "爱丽丝".equals(UserService.getUser("").msg.info.name));
        assertEquals("2.0.0", UserService.getInitBean("").msg.appBb);
        assertEquals(120, (int) UserService.getUser("").msg.info.fen);
    }

    @Test
    public void aTapOrOkJumpsAtOnceAndOnlyOnce() {
        StartActivity tapped = Robolectric.buildActivity(StartActivity.class).setup().get();
        tapped.findViewById(R.id.tv_TTime).performClick();
        assertEquals(MainTabActivity.class.getName(), next(tapped));
        // After the tap has started the tabs, an OK press and a further second of looper time
        // start nothing. The jump happens only once, whichever trigger comes first.
        tapped.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(next(tapped));

        StartActivity ok = Robolectric.buildActivity(StartActivity.class).setup().get();
        ok.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        assertEquals(MainTabActivity.class.getName(), next(ok));
    }

    @Test
    @Config(qualifiers = "land")
    public void inLandscapeTheSplashGoesToTheVideoHome() {
        StartActivity splash = Robolectric.buildActivity(StartActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(HomeActivity.class.getName(), next(splash));
    }
}
