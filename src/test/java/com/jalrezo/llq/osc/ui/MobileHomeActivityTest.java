/*
 * Tests the phone home screen's list of accounts linked to the signed-in phone number.
 * openWithLinkedAccounts signs in and registers a box and an app account for that phone, plus one
 * for another phone that must not show. It then opens the screen and waits until both cards are
 * bound. Card actions open AlertDialogs: typeAndConfirm types into the dialog's EditText, confirms
 * and idles the looper. The tests then poll until the server's change is shown. The tall screen
 * qualifier keeps both cards laid out, so their holders can be found.
 */
package com.jalrezo.llq.osc.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.hzllq.app.R;
import com.jalrezo.llq.osc.ServerTestBase;
import com.jalrezo.llq.osc.ui.activity.DeviceControlActivity;
import com.jalrezo.llq.osc.ui.activity.FullscreenStreamActivity;
import com.jalrezo.llq.osc.ui.activity.MobileHomeActivity;
import com.jalrezo.llq.osc.ui.activity.PhoneLoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.Linked;
import stubserver.Users;

@Config(qualifiers = "w400dp-h1400dp")
public class MobileHomeActivityTest extends ServerTestBase {
    private Users.User me;
    private Linked.Account box;
    private Linked.Account app;

    /** Signed in with a phone that has a box (online, 30 VIP days) and an app account (idle 90 s). */
    private MobileHomeActivity openWithLinkedAccounts() throws Exception {
        me = Helpers.signIn(server, "alice", "13900000001");
        box = server.linked.add(me.phone, 10001, "box_alice", "客厅盒子");
        box.model = "Box-1";
        box.deviceIp = "127.0.0.1";
        box.vipDays = 30;
        app = server.linked.add(me.phone, 100013, "alice_q", "口令号");
        // Moving lastActive back 90 seconds makes the card show one minute ago instead of online.
        app.lastActive -= 90;
        // Linked to another phone, so it must stay out of the counts and the list.
        server.linked.add("13800000000", 10001, "bob_box", "别人的盒子");
        MobileHomeActivity a = Robolectric.buildActivity(MobileHomeActivity.class).setup().get();
        waitForReplies();
        // Waits until the second card is bound, so tests can read both cards at once.
        waitFor(() -> card(a, 1) != null);
        return a;
    }

    private static View card(MobileHomeActivity a, int position) {
        // Returns null while the position is unbound, which the waitFor loops poll on.
        RecyclerView.ViewHolder holder = a.rvLinkedAccounts.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void typeAndConfirm(String text) {
        ((EditText) shadowOf(dialog()).getView()).setText(text);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsCountsPhoneAndEachAccountCard() throws Exception {
        MobileHomeActivity a = openWithLinkedAccounts();
        assertEquals("2", a.tvLinkedCount.getText().toString());
        assertEquals("2", a.tvBoundCount.getText().toString());
        // The phone is masked to its first three and last four digits.
        assertEquals("手机号: 139****0001", a.tvLinkedPhone.getText().toString());
        assertEquals(View.GONE, a.bindPhoneTip.getVisibility());
        assertEquals(View.VISIBLE, a.btnDeviceControl.getVisibility());

        View boxCard = card(a, 0);
        assertEquals("客厅盒子", text(boxCard, R.id.tvName));
        assertEquals("账号: box_alice", text(boxCard, R.id.tvUser));
        assertTrue(text(boxCard, R.id.tvDevice).startsWith("设备: Box-1 | 最后活动: "));
        assertEquals("应用名称：盒子桌面", text(boxCard, R.id.tvAppId));
        assertEquals("VIP 30天", text(boxCard, R.id.tvVipDays));
        assertEquals("在线", text(boxCard, R.id.tvOnlineStatus));
        assertEquals(View.VISIBLE, boxCard.findViewById(R.id.btnControl).getVisibility());

        View appCard = card(a, 1);
        assertEquals("应用名称：野草口令查询APP", text(appCard, R.id.tvAppId));
        assertEquals("1分钟前", text(appCard, R.id.tvOnlineStatus));
        assertEquals(View.GONE, appCard.findViewById(R.id.ivVipBadge).getVisibility());
        assertEquals(View.GONE, appCard.findViewById(R.id.btnControl).getVisibility());
    }

    @Test
    public void signedOutShowsLoginAndNoPhoneShowsBindTip() throws Exception {
        MobileHomeActivity out = Robolectric.buildActivity(MobileHomeActivity.class).setup().get();
        assertEquals(View.VISIBLE, out.loginCard.getVisibility());
        assertEquals(View.GONE, out.loggedInContent.getVisibility());
        out.btnLogin.performClick();
        assertEquals(PhoneLoginActivity.class.getName(), shadowOf(out).getNextStartedActivity().getComponent().getClassName());
        out.btnAddDevice.performClick();
        assertEquals("请先登录", Helpers.toast());

        Helpers.signIn(server, "nophone", "");
        MobileHomeActivity in = Robolectric.buildActivity(MobileHomeActivity.class).setup().get();
        waitFor(() -> in.bindPhoneTip.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, in.linkedAccountsSection.getVisibility());
        in.btnBindPhone.performClick();
        assertTrue(shadowOf(in).getNextStartedActivity().getComponent().getClassName().endsWith(".BindPhoneActivity"));
    }

    @Test
    public void renameAndTransferVipReachServerAndShow() throws Exception {
        MobileHomeActivity a = openWithLinkedAccounts();
        card(a, 0).findViewById(R.id.btnRename).performClick();
        typeAndConfirm("卧室盒子");
        // The rename shows only after the server replies, so the test polls and then checks the
        // server copy.
        waitFor(() -> "卧室盒子".equals(text(card(a, 0), R.id.tvName)));
        assertEquals("卧室盒子", box.name);

        // Points are set on both the server and the screen's copy. Three days cost 3000 here, so
        // 5000 - 3000 = 2000 and the VIP days go from 30 to 33.
        me.fen = 5000;
        a.myPoints = 5000;
        card(a, 0).findViewById(R.id.btnTransferVip).performClick();
        typeAndConfirm("3");
        waitFor(() -> "VIP 33天".equals(text(card(a, 0), R.id.tvVipDays)));
        assertEquals(33, box.vipDays);
        assertEquals(2000, me.fen);
        assertEquals(2000, a.myPoints);

        // With 2000 points left, the same three days are refused and the days stay at 33.
        card(a, 0).findViewById(R.id.btnTransferVip).performClick();
        typeAndConfirm("3");
        assertEquals("积分不足", Helpers.toast());
        assertEquals(33, box.vipDays);
    }

    @Test
    public void moreMenuCopiesTheAccountAndUnlinksIt() throws Exception {
        MobileHomeActivity a = openWithLinkedAccounts();
        card(a, 1).findViewById(R.id.btnMore).performClick();
        // Item 0 of the more menu copies the account name to the clipboard.
        shadowOf(dialog()).clickOnItem(0);
        ClipboardManager clipboard = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("alice_q", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        card(a, 1).findViewById(R.id.btnMore).performClick();
        // Item 1 unlinks the account, which clears its phone on the server and drops its card.
        shadowOf(dialog()).clickOnItem(1);
        waitFor(() -> "1".equals(a.tvLinkedCount.getText().toString()));
        assertEquals("", app.phone);
        assertEquals(1, a.accounts.size());
        assertEquals("客厅盒子", a.accounts.get(0).name);
    }

    @Test
    public void controlAndDeviceDialogOpenTheBoxScreens() throws Exception {
        MobileHomeActivity a = openWithLinkedAccounts();
        card(a, 0).findViewById(R.id.btnControl).performClick();
        Intent control = shadowOf(a).getNextStartedActivity();
        assertEquals(DeviceControlActivity.class.getName(), control.getComponent().getClassName());
        assertEquals("127.0.0.1", control.getStringExtra("device_ip"));
        assertEquals("客厅盒子", control.getStringExtra("device_name"));

        a.btnDeviceControl.performClick();
        // Only one device is offered in the dialog; the neutral button opens the fullscreen stream
        // for it.
        assertEquals(1, dialog().getListView().getAdapter().getCount());
        dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent stream = shadowOf(a).getNextStartedActivity();
        assertEquals(FullscreenStreamActivity.class.getName(), stream.getComponent().getClassName());
        assertEquals("127.0.0.1", stream.getStringExtra("device_ip"));
    }
}
