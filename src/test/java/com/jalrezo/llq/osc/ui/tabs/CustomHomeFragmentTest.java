/*
 * Robolectric tests for the custom home grid in MainTabActivity and for AddFeatureActivity, which
 * fills it. TabsTestBase supplies the stub server, storeConfig, openTabs and next. saveShortcuts
 * writes stored shortcuts directly, and stored() reads them back. The tests check that the
 * server's feature_ config filters what is shown, though not what is kept: hidden shortcuts stay
 * in storage and return when their feature is enabled again. Each test writes its config through
 * storeConfig before openTabs, because the grid reads both when the tabs are built.
 */
package com.jalrezo.llq.osc.ui.tabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.base.UserService;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.jalrezo.llq.osc.ui.activity.AddFeatureActivity;
import com.jalrezo.llq.osc.ui.activity.DeviceMarketActivity;
import com.jalrezo.llq.osc.ui.activity.ExpenseActivity;
import com.jalrezo.llq.osc.ui.activity.HomeActivity;
import com.jalrezo.llq.osc.ui.activity.MainTabActivity;
import com.jalrezo.llq.osc.ui.activity.MobileHomeActivity;
import com.jalrezo.llq.osc.ui.activity.MobileSettingActivity;
import com.jalrezo.llq.osc.ui.activity.PhoneLoginActivity;
import com.jalrezo.llq.osc.ui.activity.ShareCodeActivity;
import com.jalrezo.llq.osc.ui.activity.ShareImageActivity;
import com.jalrezo.llq.osc.ui.activity.VipActivity;
import com.jalrezo.llq.osc.ui.activity.WebViewActivity;
import com.jalrezo.llq.osc.ui.fragment.CustomHomeFragment;
import com.jalrezo.llq.osc.ui.fragment.ShortcutTouchCallback;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import stubserver.Users;

public class CustomHomeFragmentTest extends TabsTestBase {
    /** Saves these features as home shortcuts, as the add page makes them. */
    private static void saveShortcuts(String... keys) {
        // Builds items the way the add page does. featureId and type both take the key, and the
        // title comes from AVAILABLE_FEATURES, so an unknown key would throw here.
        List<CustomHomeFragment.ShortcutItem> list = new ArrayList<>();
        for (String key : keys) {
            CustomHomeFragment.ShortcutItem item = new CustomHomeFragment.ShortcutItem();
            item.featureId = item.type = key;
            item.title = AddFeatureActivity.AVAILABLE_FEATURES.get(key).name;
            list.add(item);
        }
        CustomHomeFragment.saveShortcuts(list);
    }

    private static List<String> titles(CustomHomeFragment home) {
        List<String> titles = new ArrayList<>();
        // Reads the visible shortcuts in grid order.
        for (CustomHomeFragment.ShortcutItem item : home.shortcuts) titles.add(item.title);
        return titles;
    }

    @Test
    public void aNewUsersHomeAsksForAShortcutAndTheAddPageAddsOne() throws Exception {
        // Turning off feature_device changes the set of enabled features, and with it the nine
        // items the add page lists below.
        server.users.config.put("feature_device", "n");
        storeConfig();
        ActivityController<MainTabActivity> tabs = openTabs();
        // With no saved shortcuts, opening the tabs at once starts the add page with force_add_one
        // set.
        Intent add = shadowOf(tabs.get()).getNextStartedActivity();
        assertEquals(AddFeatureActivity.class.getName(), add.getComponent().getClassName());
        assertTrue(add.getBooleanExtra("force_add_one", false));

        AddFeatureActivity page = Robolectric.buildActivity(AddFeatureActivity.class, add).setup().get();
        // Under force_add_one, back is refused with a toast and the page stays open until one
        // shortcut is added.
        page.onBackPressed();
        assertEquals("请先添加一个首页功能", ShadowToast.getTextOfLatestToast());
        assertFalse(page.isFinishing());
        assertEquals(9, page.items.size());
        // Row 1 is the browser feature. Tapping it adds it, sets RESULT_OK and finishes the page.
        row(page.recyclerView, 1).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        assertTrue(page.isFinishing());

        // Pausing and resuming makes the home reload the shortcuts the add page saved.
        tabs.pause().resume();
        assertEquals(List.of("浏览器"), titles(tabs.get().customHomeFragment));
        tabs.get().findViewById(com.hzllq.app.R.id.btnAddMore).performClick();
        AddFeatureActivity more = Robolectric.buildActivity(AddFeatureActivity.class, shadowOf(tabs.get()).getNextStartedActivity())
                .setup().get();
        // When the add page is opened from btnAddMore, shortcuts already added are listed first
        // and flagged added.
        assertEquals("浏览器", more.items.get(0).name);
        assertTrue(more.items.get(0).added);
    }

    @Test
    public void theHomeShowsTheShortcutsTheConfigEnablesAndEachOpensItsScreenOrTab() throws Exception {
        Users.User alice = server.users.add("alice", "pw", "");
        // VIP is an epoch time in seconds, and this value expires one day from now. The video
        // shortcut needs it, and it is set before signIn so the signed-in copy has it.
        alice.vip = System.currentTimeMillis() / 1000 + 86400;
        signIn(alice);
        server.users.config.put("feature_chatroom", "n");
        storeConfig();
        // Saving every feature in FEATURE_ORDER with chatroom disabled leaves these nine visible,
        // still in FEATURE_ORDER.
        saveShortcuts(AddFeatureActivity.FEATURE_ORDER);
        MainTabActivity tabs = openTabs().get();
        CustomHomeFragment home = tabs.customHomeFragment;
        assertEquals(List.of("视频", "浏览器", "野草口令", "制作图片", "赚钱", "社区", "设备", "设备市场", "记账"), titles(home));

        // Each entry is either the activity a tap must start or, as an Integer, the tab index it
        // must switch to. The task shortcut goes to tab 1 and the community shortcut to tab 2.
        Object[] opens = {HomeActivity.class, WebViewActivity.class, ShareCodeActivity.class, ShareImageActivity.class, 1, 2,
                MobileHomeActivity.class, DeviceMarketActivity.class, ExpenseActivity.class};
        for (int i = 0; i < opens.length; i++) {
            row(home.recyclerView, i).performClick();
            settle();
            // Tab entries are checked against currentTab. Any other tap must have started the
            // named activity.
            if (opens[i] instanceof Integer) assertEquals(opens[i], tabs.currentTab);
            else assertEquals(((Class<?>) opens[i]).getName(), next(tabs));
        }
    }

    @Test
    public void aLongPressDragMovesAShortcutAndTheOrderStaysAfterARestart() throws Exception {
        storeConfig();
        saveShortcuts("video", "browser", "share_code", "share_image", "task", "community");
        ActivityController<MainTabActivity> tabs = openTabs();
        CustomHomeFragment home = tabs.get().customHomeFragment;
        // Moving index 5 (community) onto index 1 shifts browser and the ones after it down by
        // one.
        drag(home, 5, 1);
        List<String> moved = List.of("视频", "社区", "浏览器", "野草口令", "制作图片", "赚钱");
        assertEquals(moved, titles(home));

        // After a full destroy, new tabs show the same order, so the drag was saved and not only
        // held in the adapter.
        tabs.pause().stop().destroy();
        assertEquals(moved, titles(openTabs().get().customHomeFragment));
    }

    @Test
    public void aDisabledFeaturesShortcutStaysStoredThroughAnIconRefreshAndADragAndComesBack() throws Exception {
        server.users.config.put("feature_chatroom", "n");
        storeConfig();
        saveShortcuts("video", "chatroom", "browser");
        CustomHomeFragment home = openTabs().get().customHomeFragment;
        // The disabled chatroom shortcut is hidden in the grid but still in storage.
        assertEquals(List.of("视频", "浏览器"), titles(home));
        assertEquals(List.of("视频", "聊天室", "浏览器"), stored());

        // Dragging browser from 1 to 0 reorders the two visible items. The hidden chatroom is kept
        // in storage after them, giving browser, video, chatroom.
        drag(home, 1, 0);
        assertEquals(List.of("浏览器", "视频", "聊天室"), stored());

        server.users.config.put("feature_chatroom", "y");
        storeConfig();
        // Once chatroom is enabled, reloading shows all three in the stored order, so the hidden
        // item came back where the drag left it.
        home.reloadShortcuts();
        assertEquals(List.of("浏览器", "视频", "聊天室"), titles(home));
    }

    /** Long-press drags the shortcut at from onto to and lets go, as ItemTouchHelper does. */
    private static void drag(CustomHomeFragment home, int from, int to) {
        // Requesting the row first makes sure the view holders for both positions are bound before
        // they are looked up.
        RecyclerView grid = home.recyclerView;
        row(grid, from);
        RecyclerView.ViewHolder dragged = grid.findViewHolderForAdapterPosition(from);
        ShortcutTouchCallback drag = new ShortcutTouchCallback(home);
        // onMove must accept the move. clearView ends the drag, and the stored order checked after
        // drag() is read only after it has run.
        assertTrue(drag.onMove(grid, dragged, grid.findViewHolderForAdapterPosition(to)));
        drag.clearView(grid, dragged);
    }

    /**
     * Reads the saved list itself, including shortcuts that the config currently hides.
     */
    private static List<String> stored() {
        List<String> titles = new ArrayList<>();
        for (CustomHomeFragment.ShortcutItem item : CustomHomeFragment.loadSavedShortcuts()) titles.add(item.title);
        return titles;
    }

    @Test
    public void withNothingEnabledThePromptLeadsToSettings() throws Exception {
        // Every feature_ key is set to "n" and all other config values are kept, which leaves the
        // home with nothing to show.
        server.users.config.replaceAll((key, value) -> key.startsWith("feature_") ? "n" : value);
        storeConfig();
        MainTabActivity tabs = openTabs().get();
        MaterialDialog prompt = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("暂未配置功能，请前往设置开启功能", prompt.getContentView().getText().toString());
        // The prompt's positive button opens the settings screen.
        prompt.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(MobileSettingActivity.class.getName(), next(tabs));
    }

    @Test
    public void theVideoShortcutAsksForSignInThenVipAndTakesTheServersVip() throws Exception {
        storeConfig();
        saveShortcuts("video");
        MainTabActivity tabs = openTabs().get();
        row(tabs.customHomeFragment.recyclerView, 0).performClick();
        // Signed out, the video shortcut starts the phone login screen instead.
        assertEquals(PhoneLoginActivity.class.getName(), next(tabs));

        Users.User alice = signIn("alice");
        // The VIP time is set on the server after signIn, so the signed-in copy still lacks it.
        // The first tap is refused, opens the VIP screen and fetches the user again.
        alice.vip = System.currentTimeMillis() / 1000 + 86400;
        row(tabs.customHomeFragment.recyclerView, 0).performClick();
        assertEquals("此功能需要会员，请先充值", ShadowToast.getTextOfLatestToast());
        assertEquals(VipActivity.class.getName(), next(tabs));
        // Waits until the cached user has the server's VIP time. After that the same tap opens the
        // video screen.
        waitFor(() -> UserService.getUser("").msg.info.vip == alice.vip);
        row(tabs.customHomeFragment.recyclerView, 0).performClick();
        assertEquals(HomeActivity.class.getName(), next(tabs));
    }
}
