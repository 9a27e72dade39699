/*
 * Robolectric tests drive the settings screen against a stub server. signIn goes through the real
 * login screen so that UserService holds both a user and a config under the "" key. Each test then
 * opens the screen, taps a row, and fills the dialog or child screen that row opens. It checks
 * both the stub server's record and what this screen, or a freshly built copy, shows. Server
 * replies arrive asynchronously and are polled with waitFor. Toasts and dialogs are always read as
 * the latest one, so steps must run in the order written.
 */
package com.jalrezo.llq.osc.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.base.UserService;

import com.hzllq.app.R;
import com.jalrezo.llq.osc.ServerTestBase;
import com.jalrezo.llq.osc.ui.activity.BindEmailActivity;
import com.jalrezo.llq.osc.ui.activity.BindPhoneActivity;
import com.jalrezo.llq.osc.ui.activity.MobileSettingActivity;
import com.jalrezo.llq.osc.ui.activity.PhoneLoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collection;

import stubserver.StubServer;
import stubserver.Users;

public class MobileSettingActivityTest extends ServerTestBase {

    /** Signs in through the sign-in screen as the server's user account/"pw"; the config is stored too. */
    public static Users.User signIn(StubServer server, String account) {
        // The stub user is created before the login screen opens so the login request finds it;
        // the phone given here is what later shows masked.
        Users.User u = server.users.add(account, "pw", "13800001111");
        PhoneLoginActivity login = Robolectric.buildActivity(PhoneLoginActivity.class).setup().get();
        text(login, R.id.etAccount, account);
        text(login, R.id.etPassword, "pw");
        login.findViewById(R.id.btnLogin).performClick();
        // Signing in is asynchronous, and the settings screen needs both the user and the config,
        // so the wait ends only once both are stored.
        waitFor(() -> UserService.getUser("") != null && UserService.getInitBean("") != null);
        // Drops the activity the login screen started on success, so later getNextStartedActivity
        // calls see only what the settings screen starts.
        shadowOf(login.getApplication()).clearNextStartedActivities();
        return u;
    }

    static void text(Activity a, int id, String value) {
        ((TextView) a.findViewById(id)).setText(value);
    }

    static String shown(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * setup() takes the screen through create, start and resume, so it has already drawn from the
     * stored user. Every call builds a new instance, which is how tests check that a value
     * survives leaving and coming back.
     */
    static MobileSettingActivity open() {
        return Robolectric.buildActivity(MobileSettingActivity.class).setup().get();
    }

    /** Opens the settings screen and waits until the server's copy of the user is shown. */
    private MobileSettingActivity openLoaded(Users.User u) {
        MobileSettingActivity a = open();
        // The screen shows a placeholder when the signature is empty, so the expected text depends
        // on u.sign. The second condition makes sure the stored user has isDefaultPass before any
        // password test relies on it.
        waitFor(() -> shown(a, R.id.signatureText).equals(u.sign.isEmpty() ? "未设置" : u.sign)
                && UserService.getUser("").msg.info.isDefaultPass != null);
        return a;
    }

    private static void tapInDialog(int id) {
        // getLatestDialog returns the most recently shown dialog, so these helpers act on whatever
        // the last tap opened.
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
    }

    private static void typeInDialog(int id, String value) {
        ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).setText(value);
    }

    private static void confirmAlert() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the click posted, so assertions see its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitToast(String text) {
        // Any latest toast with this text ends the wait, so each step waits for a text that
        // differs from the step before.
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void showsTheUsersProfileVersionAndCacheSize() throws Exception {
        Users.User u = signIn(server, "alice");
        // These fields change only on the stub server's record after sign-in; the screen shows
        // them because openLoaded waits for its reload.
        u.email = "alice@example.com";
        u.sign = "你好";
        u.pic = "/upload/a.png";
        MobileSettingActivity a = openLoaded(u);
        assertEquals("alice", shown(a, R.id.settingsName));
        // The middle four digits of 13800001111 are masked: 138, then ****, then 1111.
        assertEquals("138****1111", shown(a, R.id.phoneText));
        assertEquals("alice@example.com", shown(a, R.id.emailText));
        assertEquals(View.VISIBLE, a.findViewById(R.id.settingsAvatar).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.settingsAvatarIcon).getVisibility());
        assertEquals("v1.0.0", shown(a, R.id.versionText));
        assertEquals(View.VISIBLE, a.findViewById(R.id.logoutSection).getVisibility());

        // Writes 3072 bytes, then reads the size from a new screen. The regex checks only the
        // format, a number with one decimal in KB, with a comma allowed as separator, so other
        // cache files can't break it.
        Files.write(new File(a.getCacheDir(), "c.bin").toPath(), new byte[3072]);
        assertTrue(shown(open(), R.id.cacheSize).matches("\\d+[.,]\\dKB"));
    }

    @Test
    public void nicknameIsSavedAndShownOnReturn_emptyOneRefused() {
        Users.User u = signIn(server, "alice");
        MobileSettingActivity a = openLoaded(u);
        a.findViewById(R.id.profileCard).performClick();
        // A single space is refused, so the name is trimmed before the empty check; reading the
        // toast with no wait shows the refusal happens before any request.
        typeInDialog(R.id.etNickname, " ");
        tapInDialog(R.id.btnConfirm);
        assertEquals("昵称不能为空", ShadowToast.getTextOfLatestToast());
        typeInDialog(R.id.etNickname, "小明");
        tapInDialog(R.id.btnConfirm);
        waitToast("昵称修改成功");
        assertEquals("小明", u.name);
        assertEquals("小明", shown(a, R.id.settingsName));
        // A newly built screen must show the new name, so the save also updates the stored user.
        assertEquals("小明", shown(open(), R.id.settingsName));
    }

    @Test
    public void signatureIsSavedAndShownOnReturn() {
        Users.User u = signIn(server, "alice");
        MobileSettingActivity a = openLoaded(u);
        a.findViewById(R.id.menuEditSignature).performClick();
        typeInDialog(R.id.etSignature, "天天向上");
        // The counter counts characters: four characters show as 4 of a 50 limit.
        assertEquals("4/50", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvCharCount)).getText().toString());
        tapInDialog(R.id.btnConfirm);
        waitToast("签名修改成功");
        assertEquals("天天向上", u.sign);
        assertEquals("天天向上", shown(open(), R.id.signatureText));
    }

    @Test
    public void passwordChangesFromTheOldOne_mismatchAndWrongOldRefused() {
        Users.User u = signIn(server, "alice");
        MobileSettingActivity a = openLoaded(u);
        a.findViewById(R.id.menuChangePassword).performClick();
        typeInDialog(R.id.etOldPassword, "pw");
        typeInDialog(R.id.etNewPassword, "new1");
        typeInDialog(R.id.etConfirmPassword, "new2");
        // The new and confirm fields differ, so the screen refuses locally and the toast is read
        // without waiting.
        tapInDialog(R.id.btnConfirm);
        assertEquals("两次输入的密码不一致", ShadowToast.getTextOfLatestToast());
        // The dialog stays open between attempts, so the new field still holds new1. Only the old
        // password and the confirm field are retyped, and the wrong old password is refused by the
        // server.
        typeInDialog(R.id.etOldPassword, "bad");
        typeInDialog(R.id.etConfirmPassword, "new1");
        tapInDialog(R.id.btnConfirm);
        waitToast("原密码错误");
        typeInDialog(R.id.etOldPassword, "pw");
        tapInDialog(R.id.btnConfirm);
        waitToast("密码修改成功");
        assertEquals("new1", u.password);
    }

    @Test
    public void defaultPasswordStateNeedsNoOldPassword() {
        Users.User u = signIn(server, "alice");
        // These server-side changes reach the app only after openLoaded's reload. The extra wait
        // that follows is needed because openLoaded only requires the flag to be non-null, not 1.
        u.password = "123456";
        u.isDefaultPass = 1;
        MobileSettingActivity a = openLoaded(u);
        waitFor(() -> UserService.getUser("").msg.info.isDefaultPass == 1);
        a.findViewById(R.id.menuChangePassword).performClick();
        // With the flag at 1 the old-password row is hidden, so only the new and confirm fields
        // are filled.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.oldPasswordContainer).getVisibility());
        typeInDialog(R.id.etNewPassword, "mine");
        typeInDialog(R.id.etConfirmPassword, "mine");
        tapInDialog(R.id.btnConfirm);
        waitToast("密码修改成功");
        assertEquals("mine", u.password);
        assertEquals(0, u.isDefaultPass);
        // Both the server record and the locally stored user must have the flag cleared.
        assertEquals(0, (int) UserService.getUser("").msg.info.isDefaultPass);
    }

    @Test
    public void avatarFromGalleryIsUploadedAndShown() throws Exception {
        Users.User u = signIn(server, "alice");
        MobileSettingActivity a = openLoaded(u);
        a.findViewById(R.id.menuUploadAvatar).performClick();
        // The avatar row starts a picker for a result; its intent is kept so the result can be
        // delivered back to it.
        IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        byte[] picture = {1, 2, 3, 4, 5, 6, 7, 8};
        File file = File.createTempFile("pick", ".jpg");
        Files.write(file.toPath(), picture);
        // The result carries a file Uri. The screen reads those bytes and uploads them, and the
        // server's copy under u.pic must match byte for byte.
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        waitToast("头像上传成功");
        assertArrayEquals(picture, server.files.get(u.pic));
        assertEquals(u.pic, UserService.getUser("").msg.info.pic);
        assertEquals(View.VISIBLE, a.findViewById(R.id.avatarPreview).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.settingsAvatar).getVisibility());
    }

    @Test
    public void phoneIsBoundWithTheSmsCode_wrongCodeRefused() {
        Users.User u = signIn(server, "alice");
        MobileSettingActivity a = openLoaded(u);
        a.findViewById(R.id.menuBindPhone).performClick();
        IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        BindPhoneActivity b = Robolectric.buildActivity(BindPhoneActivity.class, started.intent).setup().get();
        text(b, R.id.etPhone, "13900002222");
        b.findViewById(R.id.btnSendCode).performClick();
        waitToast("验证码已发送");
        // Reads the code the stub server recorded when it sent the SMS to this number.
        String code = server.lastLog("sms 13900002222 code ");
        // Builds a wrong code that differs from the real one whatever it is: 111111 if the real
        // code is 000000, otherwise 000000.
        text(b, R.id.etCode, code.equals("000000") ? "111111" : "000000");
        b.findViewById(R.id.btnSubmit).performClick();
        waitToast("验证码错误");
        text(b, R.id.etCode, code);
        b.findViewById(R.id.btnSubmit).performClick();
        waitFor(b::isFinishing);
        assertEquals("13900002222", u.phone);
        // The child's result is not passed to the parent on its own here. Its result code is fed
        // back under the original intent, and that makes the settings screen refresh its phone
        // row.
        shadowOf(a).receiveResult(started.intent, shadowOf(b).getResultCode(), null);
        assertEquals("139****2222", shown(a, R.id.phoneText));
    }

    @Test
    public void emailIsBound() {
        Users.User u = signIn(server, "alice");
        MobileSettingActivity a = openLoaded(u);
        a.findViewById(R.id.menuBindEmail).performClick();
        IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        BindEmailActivity b = Robolectric.buildActivity(BindEmailActivity.class, started.intent).setup().get();
        // A malformed address is refused locally, so the toast is read at once and nothing is
        // sent.
        text(b, R.id.etEmail, "not-an-email");
        b.findViewById(R.id.btnSubmit).performClick();
        assertEquals("请输入正确的邮箱地址", ShadowToast.getTextOfLatestToast());
        text(b, R.id.etEmail, "alice@example.com");
        b.findViewById(R.id.btnSubmit).performClick();
        waitFor(b::isFinishing);
        assertEquals("alice@example.com", u.email);
        shadowOf(a).receiveResult(started.intent, shadowOf(b).getResultCode(), null);
        assertEquals("alice@example.com", shown(a, R.id.emailText));
    }

    @Test
    public void darkModeDarkensTheScreensAndBothSwitchesStayAfterRestart() throws Exception {
        // Clears AppCompat's list of live activities first, so the recreation that night mode
        // triggers does not reach screens left by earlier tests.
        forgetOpenScreens();
        MobileSettingActivity a = open();
        a.findViewById(R.id.menuDarkMode).performClick();
        // Notifications start on, so this tap turns them off.
        a.findViewById(R.id.menuNotify).performClick();
        assertEquals("消息通知已关闭", ShadowToast.getTextOfLatestToast());
        // A new controller reads both switches from storage: dark on, notifications off, and the
        // background takes the dark color.
        ActivityController<MobileSettingActivity> again = Robolectric.buildActivity(MobileSettingActivity.class).setup();
        assertEquals(R.drawable.shape_switch_on, shadowOf(again.get().findViewById(R.id.darkModeSwitch).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.shape_switch_off, shadowOf(again.get().findViewById(R.id.notifySwitch).getBackground()).getCreatedFromResId());
        assertEquals(0xFF121317, background(again.get()));
        again.get().findViewById(R.id.menuDarkMode).performClick();
        assertEquals("深色模式已关闭", ShadowToast.getTextOfLatestToast());
        // Turning dark mode back off gives a newly opened screen the light background.
        assertEquals(0xFFF5F6FA, background(open()));
    }

    /** Night mode recreates every activity AppCompat knows, those left by earlier tests too. */
    static void forgetOpenScreens() throws Exception {
        // The private static field is read by name; if it is absent, getDeclaredField throws
        // NoSuchFieldException and the test fails.
        Field delegates = AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
        delegates.setAccessible(true);
        ((Collection<?>) delegates.get(null)).clear();
    }

    static int background(Activity a) {
        // Assumes the first child of the content frame has a ColorDrawable background; any other
        // drawable makes the cast throw.
        return ((ColorDrawable) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0).getBackground()).getColor();
    }

    @Test
    public void clearingTheCacheEmptiesItsFolders() throws Exception {
        MobileSettingActivity a = open();
        // Files go into both the internal and the external cache, one of them inside a subfolder,
        // so clearing must cover both roots and recurse.
        File dir = new File(a.getExternalCacheDir(), "img");
        dir.mkdirs();
        Files.write(new File(dir, "x.bin").toPath(), new byte[2048]);
        Files.write(new File(a.getCacheDir(), "y.bin").toPath(), new byte[100]);
        a.updateCacheSize();
        // updateCacheSize and calculateSize are called directly; together they must count at least
        // 2048 + 100 = 2148 bytes.
        assertTrue(a.calculateSize(a.getCacheDir()) + a.calculateSize(a.getExternalCacheDir()) >= 2148);
        a.findViewById(R.id.menuClearCache).performClick();
        confirmAlert();
        // After confirming, both cache roots are empty, the subfolder included, and the label
        // reads 0B.
        assertEquals(0, a.getCacheDir().list().length);
        assertEquals(0, a.getExternalCacheDir().list().length);
        assertEquals("0B", shown(a, R.id.cacheSize));
    }

    @Test
    public void checkForUpdatesOffersANewerVersion() {
        // The config version is set before sign-in, so the stored config carries 1.0.0, equal to
        // the version the screen shows, and the check reports it is up to date.
        server.users.config.put("app_bb", "1.0.0");
        signIn(server, "alice");
        MobileSettingActivity a = open();
        a.findViewById(R.id.menuCheckUpdate).performClick();
        assertEquals("检查更新中...", ShadowToast.getTextOfLatestToast());
        // The check result comes after a delay; advancing the looper clock by one second lets it
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("已是最新版本", ShadowToast.getTextOfLatestToast());

        com.jalrezo.llq.osc.beanry.InitBean config = UserService.getInitBean("");
        // A higher version and a download link are written straight into the stored config with no
        // server trip; the next check reads them and offers the update.
        config.msg.appBb = "1.2.0";
        config.msg.appNurl = server.url() + "/download/app.apk";
        UserService.saveInitBean(config);
        a.findViewById(R.id.menuCheckUpdate).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("发现新版本 1.2.0", shadowOf(dialog).getTitle().toString());
        confirmAlert();
        // Confirming the update dialog starts an activity whose data is the download link.
        assertEquals(config.msg.appNurl, shadowOf(a).getNextStartedActivity().getDataString());
    }

    @Test
    public void logoutClearsTheStoredUser() {
        signIn(server, "alice");
        MobileSettingActivity a = open();
        a.findViewById(R.id.logoutSection).performClick();
        confirmAlert();
        assertNull(UserService.getUser(""));
        // Confirming logout clears the stored user and finishes the screen.
        assertTrue(a.isFinishing());
    }

    @Test
    public void signedOutTheAccountRowsAndBindingPagesAskToSignIn() {
        // No sign-in here, so the screen opens with no stored user.
        MobileSettingActivity a = open();
        assertEquals(View.GONE, a.findViewById(R.id.profileCard).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.logoutSection).getVisibility());
        a.findViewById(R.id.menuEditSignature).performClick();
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        // Resetting the toasts keeps the next check from matching the earlier prompt with the same
        // text.
        ShadowToast.reset();
        a.findViewById(R.id.menuBindPhone).performClick();
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        // A refused row starts no activity.
        assertNull(shadowOf(a).getNextStartedActivity());
        for (Class<? extends Activity> page : java.util.List.of(BindPhoneActivity.class, BindEmailActivity.class)) {
            ShadowToast.reset();
            // Opened directly while signed out, each binding page finishes during setup and shows
            // the same sign-in prompt.
            assertTrue(Robolectric.buildActivity(page).setup().get().isFinishing());
            assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        }
    }
}
