/*
 * Tests the sign-in screen against the stub server: registering with and without an invite code,
 * password and SMS-code login, quick login with a SIM number, refusals that happen locally or come
 * from the server, and the banned-account dialog. Success is seen when the screen finishes and
 * UserService holds the user under the "" key. The agreement and privacy pages are checked here
 * too.
 */
package com.jalrezo.llq.osc.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.telephony.SubscriptionManager;
import android.view.View;
import android.widget.TextView;

import androidx.base.UserService;
import org.robolectric.RuntimeEnvironment;

import com.hzllq.app.R;
import com.jalrezo.llq.osc.ServerTestBase;
import com.jalrezo.llq.osc.beanry.ReUserBean;
import com.jalrezo.llq.osc.ui.activity.PhoneLoginActivity;
import com.jalrezo.llq.osc.ui.activity.WebContentActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.shadows.ShadowToast;

import stubserver.Users;

public class PhoneLoginActivityTest extends ServerTestBase {

    private PhoneLoginActivity open(Intent intent) {
        return Robolectric.buildActivity(PhoneLoginActivity.class, intent).setup().get();
    }

    private PhoneLoginActivity open() {
        return open(new Intent(RuntimeEnvironment.getApplication(), PhoneLoginActivity.class));
    }

    private static void type(PhoneLoginActivity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    private static void waitSignedIn(PhoneLoginActivity a) {
        // A successful sign-in always finishes the screen, while every failure shown here leaves
        // it open.
        waitFor(a::isFinishing);
    }

    @Test
    public void registersWithAndWithoutInviteCode() {
        PhoneLoginActivity a = open();
        // Switching mode turns the button into register and brings the confirm field into use.
        a.findViewById(R.id.tvSwitchMode).performClick();
        assertEquals("注册", ((TextView) a.findViewById(R.id.btnLogin)).getText().toString());
        type(a, R.id.etAccount, "alice");
        type(a, R.id.etPassword, "pw1");
        type(a, R.id.etPasswordConfirm, "pw1");
        a.findViewById(R.id.btnLogin).performClick();
        waitSignedIn(a);
        ReUserBean user = UserService.getUser("");
        assertEquals("alice", user.msg.info.name);
        // The stored id and token match the stub server's record, so the stored user is the one
        // the server created.
        assertEquals(server.users.byAccount("alice").id, (int) user.msg.info.id);
        assertNotNull(server.users.byToken(user.msg.token));

        Users.User alice = server.users.byAccount("alice");
        PhoneLoginActivity b = open();
        b.findViewById(R.id.tvSwitchMode).performClick();
        // The invite field appears only after this tap; the code typed is the inviter's numeric
        // id.
        b.findViewById(R.id.tvShowInvite).performClick();
        type(b, R.id.etAccount, "bob");
        type(b, R.id.etPassword, "pw2");
        type(b, R.id.etPasswordConfirm, "pw2");
        type(b, R.id.etInviteCode, String.valueOf(alice.id));
        b.findViewById(R.id.btnLogin).performClick();
        waitSignedIn(b);
        assertEquals(alice.id, server.users.byAccount("bob").invitedBy);
        // Registering with the code records the inviter on the new account and raises the
        // inviter's count from 0 to 1.
        assertEquals(1, alice.invited);
    }

    @Test
    public void logsInWithAccountAndPassword() {
        server.users.add("carol", "secret", "13800000001");
        PhoneLoginActivity a = open();
        type(a, R.id.etAccount, "carol");
        type(a, R.id.etPassword, "secret");
        a.findViewById(R.id.btnLogin).performClick();
        waitSignedIn(a);
        assertEquals("13800000001", UserService.getUser("").msg.info.phone);
    }

    @Test
    public void wrongPasswordShowsServerMessageAndStoresNothing() {
        server.users.add("carol", "secret", "");
        PhoneLoginActivity a = open();
        type(a, R.id.etAccount, "carol");
        type(a, R.id.etPassword, "nope");
        a.findViewById(R.id.btnLogin).performClick();
        // The server's message is shown as a toast; nothing is stored, the screen stays open, and
        // the button is usable again.
        waitFor(() -> "账号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(UserService.getUser(""));
        assertFalse(a.isFinishing());
        assertTrue(a.findViewById(R.id.btnLogin).isEnabled());
    }

    @Test
    public void emptyFieldsAreRefused() {
        PhoneLoginActivity a = open();
        a.findViewById(R.id.btnLogin).performClick();
        // Each refusal is read without waiting because it happens before any request; the empty
        // user list at the end confirms that nothing was sent.
        assertEquals("请输入账号", ShadowToast.getTextOfLatestToast());
        type(a, R.id.etAccount, "carol");
        a.findViewById(R.id.btnLogin).performClick();
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
        // Switching to register keeps the typed account, so the next refusal is the password
        // mismatch.
        a.findViewById(R.id.tvSwitchMode).performClick();
        type(a, R.id.etPassword, "a");
        type(a, R.id.etPasswordConfirm, "b");
        a.findViewById(R.id.btnLogin).performClick();
        assertEquals("两次输入的密码不一致", ShadowToast.getTextOfLatestToast());
        assertTrue(server.users.all.isEmpty());
    }

    @Test
    public void bannedAccountShowsBannedDialog() {
        server.users.add("dave", "pw", "").banned = true;
        PhoneLoginActivity a = open();
        type(a, R.id.etAccount, "dave");
        type(a, R.id.etPassword, "pw");
        a.findViewById(R.id.btnLogin).performClick();
        // A banned account gets an alert dialog rather than a toast, and no user is stored.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("\u26a0\ufe0f 账号已被禁用", shadowOf(dialog).getTitle().toString());
        assertNull(UserService.getUser(""));
    }

    @Test
    public void logsInWithSmsCodeFromServerLog() {
        PhoneLoginActivity a = open();
        a.findViewById(R.id.tabPhone).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.llCodeInput).getVisibility());
        type(a, R.id.etPhone, "13900000002");
        a.findViewById(R.id.btnSendCode).performClick();
        waitFor(() -> "验证码已发送".equals(ShadowToast.getTextOfLatestToast()));
        // Same wrong-code trick as in the settings test: the code typed always differs from the
        // one the server logged.
        type(a, R.id.etCode, "000000".equals(server.lastLog("sms 13900000002 code ")) ? "111111" : "000000");
        a.findViewById(R.id.btnLogin).performClick();
        waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        type(a, R.id.etCode, server.lastLog("sms 13900000002 code "));
        a.findViewById(R.id.btnLogin).performClick();
        waitSignedIn(a);
        assertEquals("13900000002", UserService.getUser("").msg.info.phone);
    }

    @Test
    public void quickLoginUsesTheSelectedSimNumber() {
        Application app = RuntimeEnvironment.getApplication();
        // Both phone permissions are granted and two active SIMs are set, so the screen can read
        // their numbers.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS);
        SubscriptionManager sm = (SubscriptionManager) app.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
        shadowOf(sm).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(1).setNumber("+8613700000001").buildSubscriptionInfo(),
                SubscriptionInfoBuilder.newBuilder().setId(2).setNumber("13700000002").buildSubscriptionInfo());
        PhoneLoginActivity a = open();
        TextView current = a.findViewById(R.id.tvCurrentPhone);
        // The +86 prefix of the first SIM's number is dropped for display: +8613700000001 shows as
        // 13700000001.
        assertEquals("当前号码: 13700000001", current.getText().toString());
        // Switching moves to the second SIM, and login then signs in with that number without any
        // code being typed.
        a.findViewById(R.id.btnSwitchSim).performClick();
        assertEquals("当前号码: 13700000002", current.getText().toString());
        a.findViewById(R.id.btnLogin).performClick();
        waitSignedIn(a);
        assertEquals("13700000002", UserService.getUser("").msg.info.phone);
    }

    @Test
    public void agreementAndPrivacyPagesShowTheirTexts() {
        Context ctx = RuntimeEnvironment.getApplication();
        Intent privacy = new Intent(ctx, WebContentActivity.class).putExtra("type", 2).putExtra("title", "隐私政策");
        WebContentActivity p = Robolectric.buildActivity(WebContentActivity.class, privacy).setup().get();
        // With type 2 the page shows the privacy text under the title it was passed; with no
        // extras it shows the service agreement.
        assertTrue(((TextView) p.findViewById(R.id.tvContent)).getText().toString().contains("我们收集的信息"));
        assertEquals("隐私政策", ((TextView) p.findViewById(R.id.tvTitle)).getText().toString());
        WebContentActivity g = Robolectric.buildActivity(WebContentActivity.class,
                new Intent(ctx, WebContentActivity.class)).setup().get();
        assertTrue(((TextView) g.findViewById(R.id.tvContent)).getText().toString().contains("用户服务协议"));
    }
}
