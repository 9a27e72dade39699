/*
 * Tests TaskFragment, the points-task screen, hosted in a bare FragmentActivity against the stub
 * server. signIn logs a real server user in through PhoneLoginActivity so that later requests
 * carry a session. open attaches the fragment and fakes a successful text-to-speech start;
 * openLoaded then waits for the first balance load, which lastUpdateTime marks. Rows are found by
 * their title text and tapped, and tap waits until the server balance, the shown balance and the
 * progress dialog have all settled. signIn and pull are static so other tests can share them.
 */
package com.jalrezo.llq.osc.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.base.UserService;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.hzllq.app.R;
import com.jalrezo.llq.osc.ServerTestBase;
import com.jalrezo.llq.osc.ui.activity.PhoneLoginActivity;
import com.jalrezo.llq.osc.ui.fragment.TaskFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Locale;

import stubserver.Points;
import stubserver.StubServer;
import stubserver.Users;

public class TaskFragmentTest extends ServerTestBase {
    /**
     * Kept so tests can read the activities it started and pause and resume it.
     */
    private ActivityController<FragmentActivity> host;

    /** Signs in through the sign-in screen as a user the server holds. */
    static Users.User signIn(StubServer server, String account, String phone) {
        // The user must exist on the server before the sign-in screen submits its account and
        // password.
        Users.User u = server.users.add(account, "pw", phone);
        PhoneLoginActivity a = Robolectric.buildActivity(PhoneLoginActivity.class).setup().get();
        ((TextView) a.findViewById(R.id.etAccount)).setText(account);
        ((TextView) a.findViewById(R.id.etPassword)).setText("pw");
        a.findViewById(R.id.btnLogin).performClick();
        // The sign-in screen finishes itself once login succeeds.
        waitFor(a::isFinishing);
        return u;
    }

    /** Pulls the list down as a finger would end the gesture: the registered refresh listener runs. */
    static void pull(SwipeRefreshLayout layout) throws Exception {
        // setRefreshing alone does not call the listener, so the private listener is read by
        // reflection and invoked, as the end of a pull gesture would.
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(layout)).onRefresh();
    }

    private TaskFragment open() {
        host = Robolectric.buildActivity(FragmentActivity.class).setup();
        TaskFragment f = new TaskFragment();
        // commitNow attaches the fragment synchronously, so its views and tts exist for the next
        // lines.
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
        ShadowTextToSpeech.addLanguageAvailability(Locale.CHINESE);
        // Chinese is made available and the init callback is fired by hand with SUCCESS, which
        // completes the fragment's speech setup.
        shadowOf(f.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return f;
    }

    private TaskFragment openLoaded() {
        TaskFragment f = open();
        waitFor(() -> f.lastUpdateTime > 0);
        return f;
    }

    private static LinearLayout row(TaskFragment f, String title) {
        for (int i = 0; i < f.taskContainer.getChildCount(); i++) {
            View v = f.taskContainer.getChildAt(i);
            // A task row is a LinearLayout whose second child is a column with the title at 0 and
            // the description at 1, and whose third child is the action button. Other children are
            // skipped, and null is returned when no row has the title.
            if (v instanceof LinearLayout && title.equals(text(((LinearLayout) ((LinearLayout) v).getChildAt(1)).getChildAt(0)))) {
                return (LinearLayout) v;
            }
        }
        return null;
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    private static String button(TaskFragment f, String title) {
        return text(row(f, title).getChildAt(2));
    }

    private void tap(TaskFragment f, String title, Users.User u, int fen) {
        row(f, title).performClick();
        // All three conditions are needed, because the server can credit points before the screen
        // and the dialog catch up.
        waitFor(() -> u.fen == fen && text(f.pointsText).equals(String.valueOf(fen)) && !f.progressDialog.isShowing());
    }

    @Test
    public void showsServerBalanceAndEachTaskState() {
        Users.User u = signIn(server, "amy", "");
        u.fen = 120;
        Points.record(u, true, "sign", "每日签到", "", 1, 0);
        for (int i = 0; i < 3; i++) Points.record(u, true, "watch_ad", "看视频赚钱", "", 1, 0);
        TaskFragment f = openLoaded();
        assertEquals("120", text(f.pointsText));
        assertEquals("已签到", button(f, "每日签到"));
        // Three ads already logged today leave 7 of the 10 allowed.
        assertEquals("观看广告视频 (今日剩余7次) +300积分", text(((LinearLayout) row(f, "看视频赚钱").getChildAt(1)).getChildAt(1)));
        assertEquals("去分享", button(f, "分享好友"));
        assertEquals("去邀请", button(f, "邀请好友注册"));
        assertEquals("去绑定", button(f, "绑定手机号码"));
        assertEquals(120, (int) UserService.getUser("").msg.info.fen);
    }

    @Test
    public void dailySignInAwardsPointsOnceWithFeedback() {
        Users.User u = signIn(server, "amy", "13800000001");
        TaskFragment f = openLoaded();
        // A user who already has a phone number gets no bind-phone row.
        assertNull(row(f, "绑定手机号码"));
        tap(f, "每日签到", u, 10);
        assertEquals("已签到", button(f, "每日签到"));
        assertEquals("恭喜获得10积分", ShadowToast.getTextOfLatestToast());
        assertEquals("10积分已到账", shadowOf(f.tts).getLastSpokenText());
        int sound = f.getResources().getIdentifier("red_packet_sound", "raw", f.requireContext().getPackageName());
        assertTrue(shadowOf(f.soundPool).wasResourcePlayed(sound));
        assertEquals("每日签到", u.pointsLog.get(0).get("title"));
        assertEquals(10, (int) UserService.getUser("").msg.info.fen);
        Object progress = f.progressDialog;
        row(f, "每日签到").performClick();
        // Tapping a task that was already claimed must not open a new progress dialog.
        assertSame(progress, f.progressDialog);
    }

    @Test
    public void adTaskRunsThroughTheAdStandInUpToTenADay() {
        Users.User u = signIn(server, "amy", "13800000001");
        // Nine earlier ads make this tap the tenth and last one allowed today.
        for (int i = 0; i < 9; i++) Points.record(u, true, "watch_ad", "看视频赚钱", "", 1, 0);
        TaskFragment f = openLoaded();
        tap(f, "看视频赚钱", u, 300);
        assertEquals("已达上限", button(f, "看视频赚钱"));
        assertEquals(10, f.adsWatchedToday);
    }

    @Test
    public void shareAndInviteShareTextThenClaim() {
        Users.User u = signIn(server, "amy", "13800000001");
        TaskFragment f = openLoaded();
        tap(f, "分享好友", u, 100);
        Intent chooser = shadowOf(host.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("已分享", button(f, "分享好友"));

        row(f, "邀请好友注册").performClick();
        // With no new sign-ups the invite still opens the share chooser, but it awards nothing
        // until the server's invited count is set.
        waitFor(() -> "还没有新的好友通过你的邀请码注册".equals(ShadowToast.getTextOfLatestToast()));
        // The chooser wraps the real send intent in EXTRA_INTENT, and its text must contain the
        // user's id.
        Intent invite = shadowOf(host.get()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(invite.getStringExtra(Intent.EXTRA_TEXT).contains(String.valueOf(u.id)));
        assertEquals(100, u.fen);
        u.invited = 1;
        tap(f, "邀请好友注册", u, 200);
    }

    @Test
    public void bindPhoneOpensBindingAndClaimsOnceBound() {
        Users.User u = signIn(server, "amy", "");
        TaskFragment f = openLoaded();
        row(f, "绑定手机号码").performClick();
        assertEquals("com.jalrezo.llq.osc.ui.activity.BindPhoneActivity",
                shadowOf(host.get()).getNextStartedActivity().getComponent().getClassName());
        u.phone = "13800000002";
        // Resuming the host makes the fragment reload, which claims the bind reward now that the
        // server shows a phone number.
        host.pause().resume();
        waitFor(() -> u.fen == 50 && text(f.pointsText).equals("50"));
        assertNull(row(f, "绑定手机号码"));
        // Clearing lastUpdateTime lets the test wait for the next reload. The single log entry
        // then shows that the bind reward was not claimed twice.
        f.lastUpdateTime = 0;
        host.pause().resume();
        waitFor(() -> f.lastUpdateTime > 0);
        assertEquals(1, u.pointsLog.size());
    }

    @Test
    public void pullToRefreshReloadsTheBalance() throws Exception {
        Users.User u = signIn(server, "amy", "13800000001");
        TaskFragment f = openLoaded();
        u.fen = 77;
        pull(f.swipeRefresh);
        waitFor(() -> text(f.pointsText).equals("77") && !f.swipeRefresh.isRefreshing());
    }

    @Test
    public void signedOutTaskAsksForLogin() {
        TaskFragment f = open();
        assertEquals("0", text(f.pointsText));
        row(f, "每日签到").performClick();
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        assertEquals(PhoneLoginActivity.class.getName(),
                shadowOf(host.get()).getNextStartedActivity().getComponent().getClassName());
        // A signed-out tap must send no request to the server.
        assertTrue(server.log.isEmpty());
    }

    @Test
    public void networkFailuresStopTheSpinnerAndCloseTheProgress() throws Exception {
        signIn(server, "amy", "13800000001");
        TaskFragment f = openLoaded();
        server.stop();
        row(f, "每日签到").performClick();
        // The dialog opens before the request goes out, so it is already showing right after the
        // click.
        assertTrue(f.progressDialog.isShowing());
        waitFor(() -> "网络错误，请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(f.progressDialog.isShowing());
        // After the failed request the button keeps its unclaimed label.
        assertEquals("签到", button(f, "每日签到"));
        pull(f.swipeRefresh);
        waitFor(() -> !f.swipeRefresh.isRefreshing());
        // A failed refresh still leaves the task rows in place.
        assertNotNull(row(f, "每日签到"));
    }
}
