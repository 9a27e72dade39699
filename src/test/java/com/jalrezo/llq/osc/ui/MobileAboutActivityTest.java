/*
 * Tests the mobile about screen, which shows the logo, name, description, group and update
 * settings from the config stored at sign-in. publishUpdate serves a generated file, sets the
 * update version and link, then signs in so the config is saved. A long press on the logo starts
 * the update. If installs from unknown sources are allowed, the file is downloaded to the cache
 * and handed to an ACTION_VIEW intent through the FileProvider. Otherwise the settings screen
 * opens, and pendingUrl keeps the link until a resume finds the permission granted.
 */
package com.jalrezo.llq.osc.ui;

import static com.jalrezo.llq.osc.ui.MobileSettingActivityTest.shown;
import static com.jalrezo.llq.osc.ui.MobileSettingActivityTest.signIn;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.provider.Settings;
import android.widget.ImageView;

import androidx.base.UpdateDownloadDialog;
import androidx.core.content.FileProvider;

import com.hzllq.app.R;
import com.jalrezo.llq.osc.ServerTestBase;
import com.jalrezo.llq.osc.ui.activity.MobileAboutActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

public class MobileAboutActivityTest extends ServerTestBase {

    private byte[] apk;

    /** Publishes an update file on the server and signs in, which stores the config. */
    private void publishUpdate() {
        apk = new byte[20000];
        // A varying byte pattern, so a truncated or reordered download fails the byte comparison.
        for (int i = 0; i < apk.length; i++) apk[i] = (byte) (i * 7);
        server.files.put("/download/app.apk", apk);
        server.users.config.put("app_bb", "1.1.0");
        server.users.config.put("app_nurl", server.url() + "/download/app.apk");
        signIn(server, "alice");
    }

    @After
    public void forgetThisTestsFolders() throws Exception {
        // Static download state would otherwise carry over into the next test.
        UpdateDownloadDialog.pendingApk = null;
        // FileProvider keeps the first folders it saw; each test has its own.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @Test
    public void showsTheConfigsLogoNameDescriptionAndGroup() throws Exception {
        server.files.put("/logo.png", Files.readAllBytes(new File("src/main/res/drawable/ic_info.png").toPath()));
        server.users.config.put("ui_logo", server.url() + "/logo.png");
        // app_about is split at the bar into the name and the description.
        server.users.config.put("app_about", "你好盒子|手机与电视盒子的好帮手");
        server.users.config.put("ui_group", "QQ群：123456");
        signIn(server, "alice");
        MobileAboutActivity a = Robolectric.buildActivity(MobileAboutActivity.class).setup().get();
        assertEquals("你好盒子", shown(a, R.id.tvAppName));
        assertEquals("手机与电视盒子的好帮手", shown(a, R.id.tvDescription));
        assertEquals("QQ群：123456", shown(a, R.id.tvQQGroup));
        // app_bb is left unset here, and the shown version is still 1.0.0.
        assertEquals("版本 1.0.0", shown(a, R.id.tvVersion));
        ImageView logo = a.findViewById(R.id.ivLogo);
        // The logo loads asynchronously from the served URL, so the test waits until a bitmap is
        // set.
        waitFor(() -> logo.getDrawable() instanceof BitmapDrawable);
        a.findViewById(R.id.ivBack).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void forcedUpdateDownloadsTheServedFileAndHandsItToTheInstaller() throws Exception {
        publishUpdate();
        MobileAboutActivity a = Robolectric.buildActivity(MobileAboutActivity.class).setup().get();
        shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(true);
        a.findViewById(R.id.ivLogo).performLongClick();
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent install = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The cached file name carries the served version.
        File file = new File(a.getCacheDir(), "update_1.1.0.apk");
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
        assertEquals("content://com.hzllq.app.fileprovider/download/update_1.1.0.apk", install.getDataString());
        // Only the read-grant bit is compared, so other flags may also be set.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    @Test
    public void withoutLeaveToInstallTheUpdateWaitsForIt() {
        publishUpdate();
        ActivityController<MobileAboutActivity> c = Robolectric.buildActivity(MobileAboutActivity.class).setup();
        MobileAboutActivity a = c.get();
        shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(false);
        a.findViewById(R.id.ivLogo).performLongClick();
        // Without the permission, no download starts; the link is parked in pendingUrl.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(a).getNextStartedActivity().getAction());
        assertNotNull(a.pendingUrl);

        shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(true);
        // Returning from settings triggers a resume, which rechecks the permission, clears
        // pendingUrl and starts the download.
        c.pause().resume();
        assertNull(a.pendingUrl);
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(Intent.ACTION_VIEW, shadowOf(a).getNextStartedActivity().getAction());
    }
}
