/*
 * Robolectric tests for MainTabActivity itself: switching the four tabs, the tab_index extra, the
 * update prompt driven by the server's app_ config, and exiting on a double back press.
 * assertShown checks that exactly one of the tab fragments is visible at a time. The exit test
 * swaps in a SecurityManager so that a process exit can be observed without ending the test JVM.
 */
package com.jalrezo.llq.osc.ui.tabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.base.ActivityStack;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.hzllq.app.R;
import com.jalrezo.llq.osc.ui.activity.MainTabActivity;
import com.jalrezo.llq.osc.ui.fragment.CustomHomeFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;
import java.time.Duration;

public class MainTabActivityTest extends TabsTestBase {
    @Test
    public void theFourTabsSwitchAndKeepTheirStateAndTheForumHasItsPostsOnFirstOpen() {
        server.forum.addPost(server.users.add("bob", "pw", ""), 1, "新手报到", "大家好", "", "");
        MainTabActivity tabs = openTabs().get();
        // The forum tab loads its posts while still hidden, so they are already there on first
        // opening.
        waitFor(() -> tabs.communityFragment.posts.size() == 1);
        assertTrue(tabs.communityFragment.isHidden());
        CustomHomeFragment home = tabs.customHomeFragment;

        tabs.navCommunity.performClick();
        settle();
        assertShown(tabs, tabs.communityFragment);
        assertEquals("新手报到", tabs.communityFragment.posts.get(0).title);
        tabs.navTask.performClick();
        settle();
        assertShown(tabs, tabs.taskFragment);
        tabs.navMine.performClick();
        settle();
        assertShown(tabs, tabs.mineFragment);
        assertEquals(ContextCompat.getColor(tabs, R.color.nav_selected), tabs.textMine.getCurrentTextColor());
        tabs.navHome.performClick();
        settle();
        assertShown(tabs, home);
        // Going back to home leaves the forum fragment's list as it was, so switching tabs does
        // not rebuild or reload it.
        assertEquals(1, tabs.communityFragment.posts.size());
    }

    @Test
    public void theTabIndexExtraOpensTheForumTabWithItsPosts() {
        server.forum.addPost(server.users.add("bob", "pw", ""), 1, "新手报到", "大家好", "", "");
        MainTabActivity tabs = Robolectric.buildActivity(MainTabActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                MainTabActivity.class).putExtra("tab_index", 2)).setup().get();
        settle();
        assertShown(tabs, tabs.communityFragment);
        waitFor(() -> tabs.communityFragment.posts.size() == 1);
    }

    private static void assertShown(MainTabActivity tabs, Fragment shown) {
        for (Fragment f : new Fragment[]{tabs.customHomeFragment, tabs.taskFragment, tabs.communityFragment, tabs.mineFragment}) {
            // Fragments still null are skipped. Every other one must be visible only if it is the
            // one expected.
            if (f != null) assertEquals(f == shown, f.isVisible());
        }
    }

    @Test
    public void aNewerServerVersionShowsTheUpdateDialogWhoseButtonOpensTheDownload() throws Exception {
        // The installed version name is set to 1.9 for the comparison with app_bb.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).versionName = "1.9";
        // Compared part by part, 1.8.10 is older than 1.9 (8 < 9), so no update dialog may appear.
        server.users.config.put("app_bb", "1.8.10");
        storeConfig();
        openTabs().get();
        // Idling the looper for a second lets any delayed update check run before the absence of a
        // dialog is asserted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);

        // 1.10 is newer than 1.9 when compared by number (10 > 9), although as text it would sort
        // lower.
        server.users.config.put("app_bb", "1.10");
        server.users.config.put("app_nurl", server.url() + "/app.apk");
        server.users.config.put("app_nshow", "修复问题;新增功能");
        storeConfig();
        MainTabActivity tabs = openTabs().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Semicolons in app_nshow become line breaks in the dialog message.
        assertEquals("修复问题\n新增功能", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Clears the earlier activity starts, so that the next one read is the download view
        // intent.
        shadowOf(tabs).clearNextStartedActivities();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        Intent download = shadowOf(tabs).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals(server.url() + "/app.apk", download.getDataString());
    }

    @Test
    public void aSecondBackWithinTwoSecondsEndsTheApp() {
        MainTabActivity tabs = openTabs().get();
        // The first back press only shows a toast, and the activity stays at the top of
        // ActivityStack.
        tabs.onBackPressed();
        assertEquals("再按一次返回键退出应用", ShadowToast.getTextOfLatestToast());
        assertFalse(tabs.isFinishing());
        assertSame(tabs, ActivityStack.activities.peek());

        SecurityManager before = System.getSecurityManager();
        // checkExit turns a call to exit into an exception, so the JVM keeps running. The empty
        // checkPermission allows every other check, and the finally block restores the previous
        // manager whatever happens.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(Permission perm) {
            }
        });
        try {
            // The second press comes within two seconds of the first, so it finishes all
            // activities, empties the stack and kills the process.
            tabs.onBackPressed();
        } finally {
            System.setSecurityManager(before);
        }
        assertTrue(tabs.isFinishing());
        assertTrue(ActivityStack.activities.isEmpty());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
