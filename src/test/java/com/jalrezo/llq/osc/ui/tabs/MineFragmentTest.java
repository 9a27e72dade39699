package com.jalrezo.llq.osc.ui.tabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.base.UserService;
import androidx.base.ApiRequest;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.hzllq.app.R;
import com.jalrezo.llq.osc.ui.activity.DeviceMarketActivity;
import com.jalrezo.llq.osc.ui.activity.MainTabActivity;
import com.jalrezo.llq.osc.ui.activity.MobileAboutActivity;
import com.jalrezo.llq.osc.ui.activity.MobileHomeActivity;
import com.jalrezo.llq.osc.ui.activity.MobileSettingActivity;
import com.jalrezo.llq.osc.ui.activity.MyFeedbackActivity;
import com.jalrezo.llq.osc.ui.activity.MyPostsActivity;
import com.jalrezo.llq.osc.ui.activity.PhoneLoginActivity;
import com.jalrezo.llq.osc.ui.activity.PointsHistoryActivity;
import com.jalrezo.llq.osc.ui.activity.VipActivity;
import com.jalrezo.llq.osc.ui.activity.WithdrawActivity;
import com.jalrezo.llq.osc.ui.fragment.MineFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import stubserver.Users;

public class MineFragmentTest extends TabsTestBase {
    private MainTabActivity tabs;

    /**
     * Opens the tab screen, switches to the account tab and lets it lay out. The queue of started
     * activities is then cleared, so next(tabs) only sees what later clicks start.
     */
    private MineFragment openMine() {
        tabs = openTabs().get();
        tabs.navMine.performClick();
        settle();
        shadowOf(tabs).clearNextStartedActivities();
        return tabs.mineFragment;
    }

    private static String text(TextView view) {
        return view.getText().toString();
    }

    @Test
    public void showsTheSignedInUserAndTakesTheServersCopyOnPull() throws Exception {
        Users.User alice = server.users.add("alice", "pw", "13800000009");
        // The expiry is in seconds and falls at 12:00 UTC, so the day the view prints is the same
        // in every time zone from UTC-12 to UTC+11.
        alice.vip = 1893499200L;
        alice.money = "12.50";
        alice.fen = 300;
        // Two linked devices under the user's phone are what make the devices count read 2.
        server.linked.add(alice.phone, 10001, "box1", "客厅");
        server.linked.add(alice.phone, 10001, "box2", "卧室");
        MineFragment mine = openMine();
        // signIn only stores the user through UserService and raises no lifecycle event. The tab
        // therefore still shows the signed-out name until onResume is called by hand below and
        // reads the stored user again.
        assertEquals("未登录", text(mine.userNameView));
        signIn(alice);
        mine.onResume();
        assertEquals("alice", text(mine.userNameView));
        assertEquals("有效期至 2030-01-01", text(mine.vipExpireView));
        assertEquals(View.VISIBLE, mine.vipTagView.getVisibility());
        assertEquals("12.50", text(mine.moneyView));
        assertEquals("300", text(mine.pointsView));
        assertEquals("2", text(mine.devicesView));
        // Waits until no request started by the resume is still running, so none of them is in
        // flight when the server's fields change below.
        waitFor(() -> ApiRequest.client.dispatcher().runningCallsCount() == 0);
        settle();

        // The user's name and points change only on the server. The assertions after the pull
        // therefore show that the tab took the server's copy, not the stored one.
        alice.fen = 500;
        alice.name = "爱丽丝";
        // SwipeRefreshLayout keeps its listener in the private field mListener and has no getter,
        // so reflection fetches it and calls onRefresh as a pull would. setRefreshing(true) first
        // puts the spinner in the state a pull leaves, and the later isRefreshing check proves the
        // refresh cleared it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        mine.refreshLayout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(mine.refreshLayout)).onRefresh();
        waitFor(() -> "刷新成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("500", text(mine.pointsView));
        assertEquals("爱丽丝", text(mine.userNameView));
        assertFalse(mine.refreshLayout.isRefreshing());
        // The refreshed user is also written back to UserService, not only shown.
        assertEquals(500, (int) UserService.getUser("").msg.info.fen);
    }

    @Test
    public void exchangesPointsForBalanceAndBackWithTheServersResult() throws Exception {
        Users.User alice = server.users.add("alice", "pw", "");
        alice.fen = 300;
        alice.money = "1.00";
        signIn(alice);
        MineFragment mine = openMine();
        // The exchange item opens a dialog, which ShadowDialog.getLatestDialog returns.
        mine.exchangeView.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText amount = dialog.findViewById(R.id.etAmount);
        // These two checks follow the click with no wait. An empty amount, and 400 points when
        // only 300 are held, are therefore refused on the phone before any request is sent.
        dialog.findViewById(R.id.btnConfirm).performClick();
        assertEquals("请输入兑换数量", ShadowToast.getTextOfLatestToast());
        amount.setText("400");
        dialog.findViewById(R.id.btnConfirm).performClick();
        assertEquals("积分不足", ShadowToast.getTextOfLatestToast());
        amount.setText("200");
        // The preview follows the typed amount at 100 points a yuan: 200 points shows 2.00元.
        assertEquals("2.00元", text(dialog.findViewById(R.id.tvPreview)));
        dialog.findViewById(R.id.btnConfirm).performClick();
        // The dialog closes only once the server's reply has come back.
        waitFor(() -> !dialog.isShowing());
        assertEquals("兑换成功", ShadowToast.getTextOfLatestToast());
        // Server side: 300 − 200 = 100 points, and 1.00 + 2.00 = 3.00 yuan. The tab shows these
        // same values afterwards.
        assertEquals(100, alice.fen);
        assertEquals("3.00", alice.money);
        assertEquals("3.00", text(mine.moneyView));
        assertEquals("100", text(mine.pointsView));

        mine.exchangeView.performClick();
        Dialog back = ShadowDialog.getLatestDialog();
        // Switches the dialog to balance-to-points. Quick-all fills in the whole 3.00 balance,
        // which previews as 3.00 × 100 = 300积分.
        back.findViewById(R.id.btnMoneyToFen).performClick();
        back.findViewById(R.id.btnQuickAll).performClick();
        assertEquals("3.00", text(back.findViewById(R.id.etAmount)));
        assertEquals("300积分", text(back.findViewById(R.id.tvPreview)));
        // The balance is lowered only on the server, so the phone still thinks 3.00 is held and
        // sends the request. The refusal 余额不足 therefore comes from the server's reply, which is
        // why it is awaited.
        alice.money = "0.50";
        back.findViewById(R.id.btnConfirm).performClick();
        waitFor(() -> "余额不足".equals(ShadowToast.getTextOfLatestToast()));
        alice.money = "3.00";
        // With the balance restored, 3.00 yuan becomes 300 points: 100 + 300 = 400 points, leaving
        // 0.00.
        back.findViewById(R.id.btnConfirm).performClick();
        waitFor(() -> !back.isShowing());
        assertEquals(400, alice.fen);
        assertEquals("0.00", alice.money);
    }

    @Test
    public void logsOut() throws Exception {
        signIn("alice");
        MineFragment mine = openMine();
        mine.logoutView.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Confirming logs out synchronously. The stored user is already gone, and the signed-out
        // layout shown, right after the click, with no wait.
        dialog.findViewById(R.id.btnConfirm).performClick();
        assertNull(UserService.getUser(""));
        assertFalse(dialog.isShowing());
        assertEquals("未登录", text(mine.userNameView));
        assertEquals(View.VISIBLE, mine.loggedOutLayout.getVisibility());
        assertEquals(View.GONE, mine.logoutView.getVisibility());
    }

    @Test
    public void eachMenuOpensItsPageAndSignedOutThoseThatNeedItOpenSignIn() throws Exception {
        MineFragment m = openMine();
        // Each row pairs a view with the screen a click must start while no user is stored. Items
        // that need an account go to PhoneLoginActivity. The device, market, about and settings
        // items open their own screens.
        Object[][] signedOut = {{m.myPostsView, PhoneLoginActivity.class}, {m.deviceLinkView, MobileHomeActivity.class},
                {m.deviceMarketView, DeviceMarketActivity.class}, {m.myPluginsView, PhoneLoginActivity.class},
                {m.myFeedbackView, PhoneLoginActivity.class}, {m.myOrdersView, PhoneLoginActivity.class},
                {m.earnPointsView, PhoneLoginActivity.class}, {m.addressView, PhoneLoginActivity.class},
                {m.aboutView, MobileAboutActivity.class}, {m.withdrawView, PhoneLoginActivity.class},
                {m.exchangeView, PhoneLoginActivity.class}, {m.openVipView, PhoneLoginActivity.class},
                {m.rechargeView, PhoneLoginActivity.class}, {m.devicesButton, MobileHomeActivity.class},
                {m.settingsButton, MobileSettingActivity.class}, {m.loginButton, PhoneLoginActivity.class}};
        // The same items once signed in. myPluginsView and rechargeView are checked separately
        // below.
        Object[][] signedIn = {{m.myPostsView, MyPostsActivity.class}, {m.myFeedbackView, MyFeedbackActivity.class},
                {m.earnPointsView, PointsHistoryActivity.class}, {m.withdrawView, WithdrawActivity.class},
                {m.openVipView, VipActivity.class}, {m.exchangeFenView, PointsHistoryActivity.class}};
        for (Object[] row : signedOut) {
            ((View) row[0]).performClick();
            // next removes the intent it reads, so each click is compared only with the screen it
            // started itself.
            assertEquals(((Class<?>) row[1]).getName(), next(tabs));
        }
        // No onResume is called after signing in, so these expectations show the fragment checks
        // the stored user at click time.
        signIn("alice");
        for (Object[] row : signedIn) {
            ((View) row[0]).performClick();
            assertEquals(((Class<?>) row[1]).getName(), next(tabs));
        }
        m.rechargeView.performClick();
        // The recharge screen is started with the int extra "tab" set to 1.
        assertEquals(1, shadowOf(tabs).getNextStartedActivity().getIntExtra("tab", 0));
        m.myPluginsView.performClick();
        assertEquals("我的插件功能开发中", ShadowToast.getTextOfLatestToast());
        // The plugins item only shows a toast and starts no screen.
        assertNull(next(tabs));
    }
}
