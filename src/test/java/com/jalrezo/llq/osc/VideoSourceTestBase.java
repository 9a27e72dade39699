/*
 * Adds a VideoSource, whose URL is stored as the "source_url" setting, and a landscape 960x540 dp
 * screen to the server setup. Every data source given to a Robolectric media player is recorded in
 * played and reported as 2000 ms long, so tests can check what was played. press, find and
 * findText give tests D-pad input and lookup in the shown view hierarchy.
 */
package com.jalrezo.llq.osc;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.orhanobut.hawk.Hawk;

import org.junit.After;
import org.junit.Before;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubserver.VideoSource;

/** A TV-sized landscape screen, the stand-in server and the stand-in video source (the "source_url" setting). */
@Config(qualifiers = "w960dp-h540dp-land")
public abstract class VideoSourceTestBase extends ServerTestBase {
    protected VideoSource source;
    /** The data sources that the media players were given. */
    protected final List<DataSource> played = new ArrayList<>();

    @Before
    public void startSource() throws Exception {
        source = new VideoSource().start(0);
        Hawk.put("source_url", source.url());
        // Called for each data source a ShadowMediaPlayer is given. MediaInfo(2000, 0) describes
        // media 2000 ms long that prepares with no delay.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            played.add(ds);
            return new ShadowMediaPlayer.MediaInfo(2000, 0);
        });
    }

    @After
    public void stopSource() {
        source.stop();
    }

    protected static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** A D-pad key as the system gives it: to the window first, then, if nothing took it, focus moves. */
    protected static void press(android.app.Activity a, int keyCode) {
        // Focus is read before dispatch, because a handler that takes the key may move it.
        View focused = a.getWindow().getDecorView().findFocus();
        // Only the DOWN result decides whether the key was taken. The UP event is still sent so
        // the activity sees a complete press, but its result is ignored.
        boolean taken = a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        if (!taken && focused != null) {
            // Any key other than up, down or left counts as FOCUS_RIGHT. For example,
            // KEYCODE_DPAD_CENTER moves focus right when nothing took it.
            int dir = keyCode == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP : keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                    ? View.FOCUS_DOWN : keyCode == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT : View.FOCUS_RIGHT;
            View next = focused.focusSearch(dir);
            if (next != null) next.requestFocus(dir);
        }
        // 300 ms of looper time lets work posted by the key or by the focus change run before the
        // test looks again.
        idle(300);
    }

    /** The first shown view of the type under root, or null. */
    protected static <T extends View> T find(View root, Class<T> type) {
        // Depth-first, parent before children. isShown also requires every ancestor to be visible,
        // so a matching view inside a hidden container is skipped.
        if (type.isInstance(root) && root.isShown()) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The shown TextView under root whose text is text, or null. */
    protected static TextView findText(View root, String text) {
        // Exact, case-sensitive match on the whole text. A TextView whose text only contains text
        // is not returned.
        if (root instanceof TextView && root.isShown() && text.equals(((TextView) root).getText().toString())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
