/*
 * Tests the device market screen against the stub market. It loads categories and goods with stock
 * labels and filters by category or recharge. It buys either online, through a pay page whose
 * order is checked when the screen resumes, or from the balance. Balance and points are set on
 * both the stub user and the locally stored user so the two agree before the screen opens.
 */
package com.jalrezo.llq.osc.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.base.UserService;
import androidx.recyclerview.widget.RecyclerView;

import com.hzllq.app.R;
import com.jalrezo.llq.osc.ServerTestBase;
import com.jalrezo.llq.osc.beanry.ReUserBean;
import com.jalrezo.llq.osc.ui.activity.DeviceMarketActivity;
import com.jalrezo.llq.osc.ui.activity.PhoneLoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.Market;
import stubserver.Users;

/**
 * The tall screen leaves room for all five goods rows to be laid out at once, which open waits
 * for.
 */
@Config(qualifiers = "w400dp-h1400dp")
public class DeviceMarketActivityTest extends ServerTestBase {
    /**
     * The stub's record of the signed-in user, read back to check server-side effects such as the
     * vip level.
     */
    private Users.User me;
    private ActivityController<DeviceMarketActivity> controller;

    /**
     * Sets money to the given value and fen to 100 on both sides, then returns once five goods are
     * listed and the fifth row is bound.
     */
    private DeviceMarketActivity open(String money) throws Exception {
        me = Helpers.signIn(server, "alice", "13900000001");
        me.money = money;
        me.fen = 100;
        ReUserBean stored = UserService.getUser("");
        stored.msg.info.money = money;
        stored.msg.info.fen = 100;
        UserService.saveUser(stored);
        controller = Robolectric.buildActivity(DeviceMarketActivity.class).setup();
        DeviceMarketActivity a = controller.get();
        waitFor(() -> a.visibleGoods.size() == 5 && row(a.goodsList, 4) != null);
        return a;
    }

    /**
     * Returns null instead of throwing, so it can be polled inside waitFor.
     */
    private static View row(RecyclerView list, int position) {
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Taps a goods row, and returns the buy dialog's view. */
    private static View buy(DeviceMarketActivity a, int position) {
        row(a.goodsList, position).performClick();
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
    }

    /** Buys a goods row, paid online; returns the pay page's intent. */
    private static Intent buyOnline(DeviceMarketActivity a, int position) {
        View dialog = buy(a, position);
        ((RadioButton) dialog.findViewById(R.id.rbOnline)).setChecked(true);
        // The wait lasts until the screen starts the pay page, whose intent is then taken.
        dialog.findViewById(R.id.btnConfirm).performClick();
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void listsGoodsByCategoryWithStockLabelsAndTheBalance() throws Exception {
        DeviceMarketActivity a = open("50.00");
        assertEquals("¥50.00", a.moneyText.getText().toString());
        assertEquals("100", a.fenText.getText().toString());
        assertEquals(5, a.categories.size());
        assertEquals("配件", a.categories.get(4).name);
        assertEquals(View.GONE, a.loadingState.getVisibility());

        assertEquals("30天会员", text(row(a.goodsList, 0), R.id.tvTypeText));
        assertEquals("¥19.90", text(row(a.goodsList, 0), R.id.tvPrice));
        assertEquals(View.GONE, row(a.goodsList, 0).findViewById(R.id.tvStock).getVisibility());
        assertEquals("库存100", text(row(a.goodsList, 1), R.id.tvStock));
        // A stock of 100 shows as a count, a low stock of 5 as an only-left label, and the
        // sold-out fifth row has its buy button disabled.
        assertEquals("仅剩5件", text(row(a.goodsList, 3), R.id.tvStock));
        View soldOut = row(a.goodsList, 4);
        assertEquals("已售罄", text(soldOut, R.id.tvStock));
        assertEquals(View.VISIBLE, soldOut.findViewById(R.id.tvSoldOut).getVisibility());
        assertFalse(soldOut.findViewById(R.id.btnBuy).isEnabled());

        row(a.categoryList, 4).performClick();
        assertEquals(2, a.visibleGoods.size());
        assertEquals("蓝牙遥控器", a.visibleGoods.get(0).name);

        a.findViewById(R.id.btnRecharge).performClick();
        assertEquals(1, a.visibleGoods.size());
        assertEquals("money", a.visibleGoods.get(0).type);
    }

    @Test
    public void onlinePurchaseOpensThePaymentAndOnReturnReportsItUnpaid() throws Exception {
        DeviceMarketActivity a = open("0.00");
        // Only one order exists on the stub here, so the first value is the one just created.
        Intent pay = buyOnline(a, 0);
        assertTrue(pay.getComponent().getClassName().endsWith(".PayWebActivity"));
        Market.Order order = server.market.orders.values().iterator().next();
        assertEquals(server.url() + "/pay.php?oid=" + order.oid, pay.getStringExtra("payUrl"));
        assertEquals(order.oid, a.pendingOrderId);
        assertFalse(order.paid);

        // Stopping and restarting stands in for a return from the pay page; on resume the pending
        // order is checked, found unpaid, reported and forgotten.
        controller.pause().stop().restart().start().resume();
        waitFor(() -> "订单未支付".equals(Helpers.toast()));
        assertNull(a.pendingOrderId);
        assertEquals(0, me.vip);
    }

    @Test
    public void paidOrdersShowSuccessAndTheNewBalance() throws Exception {
        DeviceMarketActivity a = open("50.00");
        buyOnline(a, 2);
        Market.Order order = server.market.orders.values().iterator().next();
        // Marking the order paid before the return makes the resume show the success dialog and
        // raise the balance from 50.00 to 60.00.
        server.market.markPaid(order.oid);
        controller.pause().stop().restart().start().resume();
        waitFor(() -> "¥60.00".equals(a.moneyText.getText().toString()));
        AlertDialog success = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("购买成功", shadowOf(success).getTitle().toString());
        assertTrue(shadowOf(success).getMessage().toString().contains("订单号: " + order.oid));

        // Confirming with the dialog's default payment pays from the balance: 60.00 falls to
        // 50.10, points rise from 100 to 1100, and that goods' stock falls from 100 to 99.
        buy(a, 1).findViewById(R.id.btnConfirm).performClick();
        waitFor(() -> "1100".equals(a.fenText.getText().toString()));
        assertEquals("¥50.10", a.moneyText.getText().toString());
        assertEquals(99, server.market.goods.get(1).stock);
    }

    @Test
    public void quantityLimitPoorBalanceAndSignedOutPurchaseShowTheirMessages() throws Exception {
        // Stock 2 on the fifth goods makes it buyable with a cap of two, so the second plus is
        // refused.
        server.market.goods.get(4).stock = 2;
        DeviceMarketActivity a = open("0.00");
        View stand = buy(a, 4);
        stand.findViewById(R.id.btnPlus).performClick();
        stand.findViewById(R.id.btnPlus).performClick();
        assertEquals("最多可购买2件", Helpers.toast());
        assertEquals("2", text(stand, R.id.tvQuantity));

        View dialog = buy(a, 3);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.llQuantity).getVisibility());
        // Row 3 stops at three although five are left, and three cost 117.00, 39.00 each.
        dialog.findViewById(R.id.btnPlus).performClick();
        dialog.findViewById(R.id.btnPlus).performClick();
        assertEquals("¥117.00", text(dialog, R.id.tvPrice));
        dialog.findViewById(R.id.btnPlus).performClick();
        assertEquals("最多可购买3件", Helpers.toast());
        assertEquals("3", text(dialog, R.id.tvQuantity));

        // With a balance of 0.00 the purchase is refused before any order exists.
        dialog.findViewById(R.id.btnConfirm).performClick();
        waitFor(() -> "余额不足".equals(Helpers.toast()));
        assertTrue(server.market.orders.isEmpty());

        // Clearing the stored user makes the next tap ask for login and open PhoneLoginActivity.
        UserService.saveUser(null);
        row(a.goodsList, 0).performClick();
        assertEquals("请先登录", Helpers.toast());
        assertEquals(PhoneLoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }
}
