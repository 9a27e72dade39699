/*
 * Checks the VIP purchase and withdrawal screens against the stub wallet, using sign-in and view
 * helpers from MobileSettingActivityTest. A purchase creates an order on the server that stays
 * unpaid until the test marks it paid. After that, checking the payment updates both the screen
 * and the user that UserService caches. Withdrawals are checked against the shown balance, then
 * recorded on the server with the new balance mirrored on screen and in the cache.
 */
package com.jalrezo.llq.osc.ui;

import static com.jalrezo.llq.osc.ui.MobileSettingActivityTest.shown;
import static com.jalrezo.llq.osc.ui.MobileSettingActivityTest.signIn;
import static com.jalrezo.llq.osc.ui.MobileSettingActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.base.UserService;

import com.hzllq.app.R;
import com.jalrezo.llq.osc.ServerTestBase;
import com.jalrezo.llq.osc.ui.activity.VipActivity;
import com.jalrezo.llq.osc.ui.activity.WithdrawActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stubserver.Users;
import stubserver.Wallet;

public class VipAndWithdrawTest extends ServerTestBase {

    private VipActivity orderQuarter() {
        VipActivity a = Robolectric.buildActivity(VipActivity.class).setup().get();
        // The quarterly plan, which the server records as a 90-day order.
        a.planGroup.check(R.id.rbQuarter);
        a.findViewById(R.id.btnBuy).performClick();
        // The order text shows the unpaid state once the server has created the order.
        waitFor(() -> shown(a, R.id.tvOrder).contains("待支付"));
        return a;
    }

    @Test
    public void vipPageShowsTheStateAndAPurchaseStaysUnpaid() {
        Users.User u = signIn(server, "alice");
        VipActivity a = orderQuarter();
        assertEquals("未开通VIP", shown(a, R.id.tvVipStatus));
        Wallet.Order order = server.wallet.orders.get(a.pendingOrderId);
        assertEquals(90, order.days);
        assertTrue(shown(a, R.id.tvOrder).contains("¥" + order.price));
        a.findViewById(R.id.btnCheckPay).performClick();
        waitFor(() -> "订单未支付".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(order.paid);
        assertEquals(0, u.vip);
        assertEquals("未开通VIP", shown(a, R.id.tvVipStatus));
    }

    @Test
    public void aPaidOrderShowsTheNewExpiry() {
        Users.User u = signIn(server, "alice");
        VipActivity a = orderQuarter();
        // Marking the order paid on the stub server is what lets the next payment check succeed.
        server.wallet.markPaid(a.pendingOrderId);
        a.findViewById(R.id.btnCheckPay).performClick();
        waitFor(() -> "支付成功".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(shown(a, R.id.tvVipStatus).startsWith("VIP会员 有效期至 "));
        assertEquals(u.vip, (long) UserService.getUser("").msg.info.vip);
        // A newly opened VIP page also shows the membership after the payment.
        assertTrue(shown(Robolectric.buildActivity(VipActivity.class).setup().get(), R.id.tvVipStatus).startsWith("VIP会员"));
    }

    @Test
    public void withdrawalReachesTheServer_tooMuchRefused() {
        Users.User u = signIn(server, "alice");
        u.money = "50.00";
        WithdrawActivity a = Robolectric.buildActivity(WithdrawActivity.class).setup().get();
        waitFor(() -> shown(a, R.id.tvBalance).equals("¥50.00"));
        text(a, R.id.etAmount, "80");
        text(a, R.id.etAccount, "alice@alipay.test");
        a.findViewById(R.id.btnSubmit).performClick();
        // 80 is more than the 50.00 balance, so the refusal appears at once, without any waiting.
        assertEquals("余额不足", ShadowToast.getTextOfLatestToast());
        a.typeGroup.check(R.id.rbWechat);
        // The account text from the first attempt is kept; 20.5 is stored as 20.50, which leaves
        // 29.50.
        text(a, R.id.etAmount, "20.5");
        a.findViewById(R.id.btnSubmit).performClick();
        waitFor(() -> "提现申请已提交".equals(ShadowToast.getTextOfLatestToast()));
        Wallet.Withdrawal w = server.wallet.withdrawals.get(0);
        assertEquals("20.50", w.amount);
        assertEquals("wechat", w.type);
        assertEquals("alice@alipay.test", w.account);
        assertEquals("29.50", u.money);
        assertEquals("¥29.50", shown(a, R.id.tvBalance));
        assertEquals("29.50", UserService.getUser("").msg.info.money);
    }

    @Test
    public void signedOutBothPagesAskToSignIn() {
        for (Class<? extends Activity> page : List.of(VipActivity.class, WithdrawActivity.class)) {
            ShadowToast.reset();
            // Without a session, each page finishes during setup and shows the sign-in prompt.
            assertTrue(Robolectric.buildActivity(page).setup().get().isFinishing());
            assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        }
    }
}
