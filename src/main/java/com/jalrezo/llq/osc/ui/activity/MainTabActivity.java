/*
 * Runs the app's main screen, a bottom bar of four tabs, each backed by one fragment. Start-up,
 * nav clicks and new intents all switch tabs through selectTab, which recolours the bar with
 * updateTabColors and hides or shows fragments that are each created once and then reused.
 * currentTab and currentFragment hold the selection that these calls share. During init the
 * community fragment is also added hidden, and one second later a version check runs that can show
 * a non-cancelable update dialog. Leaving the app takes two back presses within two seconds.
 */
package com.jalrezo.llq.osc.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.base.LocalServer;
import androidx.base.ApiUtils;
import androidx.base.UserService;
import androidx.base.ActivityStack;
import androidx.base.ClickThrottler;
import androidx.base.UpdateNowListener;
import androidx.base.ServerManager;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.hzllq.app.R;
import com.jalrezo.llq.osc.base.BaseActivity;
import com.jalrezo.llq.osc.beanry.InitBean;
import com.jalrezo.llq.osc.ui.fragment.CommunityFragment;
import com.jalrezo.llq.osc.ui.fragment.CustomHomeFragment;
import com.jalrezo.llq.osc.ui.fragment.MineFragment;
import com.jalrezo.llq.osc.ui.fragment.TaskFragment;

import java.util.Stack;

/**
 * Serves as the click listener for all four nav items, so onClick maps each view id to a tab
 * index.
 */
public class MainTabActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "MainTabActivity";

    public static final int defaultTab = 0; // 默认首页
    /**
     * Starts at 0, but on the first selectTab call currentFragment is still null, so the "already
     * selected" shortcut cannot skip the first transaction.
     */
    public int currentTab = defaultTab;

    public int selectedColor;    // 选中颜色 = nav_selected
    public int unselectedColor;  // 未选中颜色 = nav_unselected

    public LinearLayout navHome, navTask, navCommunity, navMine;
    public ImageView iconHome, iconTask, iconCommunity, iconMine;
    public TextView textHome, textTask, textCommunity, textMine;

    /**
     * Each tab fragment is built on first use and kept, so its state survives tab switches.
     * currentFragment is the one being shown.
     */
    public CustomHomeFragment customHomeFragment;
    public TaskFragment taskFragment;
    public CommunityFragment communityFragment;
    public MineFragment mineFragment;
    public Fragment currentFragment;

    /**
     * Created when the activity is constructed, so it posts to the main thread's looper.
     * getAppVersion therefore runs there and can build a dialog.
     */
    public Handler handler = new Handler();
    /**
     * With 0 as the start value, the first back press is far outside the two-second window and
     * only shows the toast.
     */
    public long lastBackPressTime = 0;
    public InitBean initBean;

    @Override
    public int getLayoutId() {
        return R.layout.activity_main_tab;
    }

    @Override
    public void init() {
        // 颜色常量从 resources 加载（避免硬编码）
        selectedColor = ContextCompat.getColor(this, R.color.nav_selected);
        unselectedColor = ContextCompat.getColor(this, R.color.nav_unselected);

        navHome = findViewById(R.id.navHome);
        navTask = findViewById(R.id.navTask);
        navCommunity = findViewById(R.id.navCommunity);
        navMine = findViewById(R.id.navMine);

        iconHome = findViewById(R.id.navHomeIcon);
        iconTask = findViewById(R.id.navTaskIcon);
        iconCommunity = findViewById(R.id.navCommunityIcon);
        iconMine = findViewById(R.id.navMineIcon);

        textHome = findViewById(R.id.navHomeText);
        textTask = findViewById(R.id.navTaskText);
        textCommunity = findViewById(R.id.navCommunityText);
        textMine = findViewById(R.id.navMineText);

        navHome.setOnClickListener(this);
        navTask.setOnClickListener(this);
        navCommunity.setOnClickListener(this);
        navMine.setOnClickListener(this);

        // A missing extra falls back to tab 0. Only 0 to 3 have a fragment in selectTab.
        int tabIndex = getIntent().getIntExtra("tab_index", defaultTab);
        selectTab(tabIndex);

        // 预加载社区 Fragment 数据（添加后隐藏，后台加载）
        try {
            // The community tab is added hidden at start so its posts can load before the user
            // opens it. When "tab_index" 2 has just added it as the shown tab, it is left as it is.
            if (communityFragment == null) communityFragment = new CommunityFragment();
            // isAdded alone is not enough here, because the add queued by selectTab is a committed
            // transaction that runs later, so the fragment may not report as added yet.
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            if (!communityFragment.isAdded() && communityFragment != currentFragment) {
                ft.add(R.id.fragmentContainer, communityFragment);
                ft.hide(communityFragment);
            }
            ft.commitAllowingStateLoss(); // 允许在状态保存后提交
            communityFragment.loadOnCreate = true;
            // This path only runs when the fragment already has a view, no posts and no load in
            // progress. The loading check keeps a second fetch from starting.
            if (communityFragment.rootView != null && communityFragment.posts.isEmpty() && !communityFragment.loading) {
                communityFragment.showLoading();
                communityFragment.loadPosts(true);
            }
        } catch (Exception e) {
            // Any failure is only logged, so the update check and the permission request below
            // still run.
            Log.w(TAG, "preloadCommunityOnStart failed: " + e.getMessage());
        }

        // 1 秒后检查更新
        handler.postDelayed(this::getAppVersion, 1000L);

        // Android 12L（API 32）及以下请求存储权限
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            // Only the write permission is checked, but read and write are requested together
            // under code 1001, which onRequestPermissionsResult matches.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1001);
            }
        }
    }

    /**
     * Single entry point for switching tabs. Colours are updated before the early return, so a
     * repeated tap on the visible tab still recolours the bar.
     */
    public void selectTab(int index) {
        // 始终更新底部图标颜色（即使 Fragment 已存在）
        updateTabColors(index);
        
        // 如果已经是当前 tab 且 Fragment 仍然可见，跳过
        if (index == currentTab && currentFragment != null && currentFragment.isVisible())
            return;
        
        // currentTab changes before the fragment is resolved, so onResume recolours using the new
        // index.
        currentTab = index;
        Fragment newFragment = null;
        switch (index) {
            case 0:
                if (customHomeFragment == null) customHomeFragment = new CustomHomeFragment();
                newFragment = customHomeFragment;
                break;
            case 1:
                if (taskFragment == null) taskFragment = new TaskFragment();
                newFragment = taskFragment;
                break;
            case 2:
                if (communityFragment == null) communityFragment = new CommunityFragment();
                newFragment = communityFragment;
                break;
            case 3:
                if (mineFragment == null) mineFragment = new MineFragment();
                newFragment = mineFragment;
                break;
        }
        // An index without a case leaves newFragment null and returns here without touching the
        // fragment manager.
        if (newFragment == null) return;

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Hiding instead of removing keeps the old tab's view and state alive for when it is shown
        // again.
        if (currentFragment != null) ft.hide(currentFragment);
        // The first visit adds the fragment to the container, and later visits just show it again.
        if (!newFragment.isAdded()) {
            ft.add(R.id.fragmentContainer, newFragment);
        } else {
            ft.show(newFragment);
        }
        ft.commitAllowingStateLoss(); // 允许在状态保存后提交
        // Set at once, even though the commit runs later, so the next switch hides the fragment
        // that was just requested.
        currentFragment = newFragment;
    }

    /**
     * Paints all four items grey first, then colours the active one. For example, active 2 leaves
     * home, task and mine unselected and highlights community. Any other value leaves all four
     * unselected.
     */
    public final void updateTabColors(int active) {
        iconHome.setColorFilter(unselectedColor);
        textHome.setTextColor(unselectedColor);
        iconTask.setColorFilter(unselectedColor);
        textTask.setTextColor(unselectedColor);
        iconCommunity.setColorFilter(unselectedColor);
        textCommunity.setTextColor(unselectedColor);
        iconMine.setColorFilter(unselectedColor);
        textMine.setTextColor(unselectedColor);

        switch (active) {
            case 0: iconHome.setColorFilter(selectedColor); textHome.setTextColor(selectedColor); break;
            case 1: iconTask.setColorFilter(selectedColor); textTask.setTextColor(selectedColor); break;
            case 2: iconCommunity.setColorFilter(selectedColor); textCommunity.setTextColor(selectedColor); break;
            case 3: iconMine.setColorFilter(selectedColor); textMine.setTextColor(selectedColor); break;
        }
    }

    /**
     * 检查 app 版本，并弹出升级对话框
     */
    private void getAppVersion() {
        Log.d(TAG, "getAppVersion() 开始检查更新...");
        initBean = UserService.getInitBean("");
        Log.d(TAG, "getAppVersion - initData: " + (initBean != null ? "not null" : "null"));
        
        // Missing init data or a missing msg ends the check quietly, with no dialog.
        if (initBean == null || initBean.msg == null) {
            Log.d(TAG, "getAppVersion - initData 或 initData.msg 为 null");
            return;
        }
        
        Log.d(TAG, "getAppVersion - appBb: " + initBean.msg.appBb);
        Log.d(TAG, "getAppVersion - appNurl: " + initBean.msg.appNurl);
        Log.d(TAG, "getAppVersion - appNshow: " + initBean.msg.appNshow);
        
        if (ApiUtils.isNotEmpty(initBean.msg.appBb)) {
            String appBb = initBean.msg.appBb;
            // Both strings are lowercased, although compareVersions drops non-digit characters
            // anyway.
            String nowVersion = ApiUtils.getVersionName(this).toLowerCase();  // 本地版本号
            String inVersion = appBb.toLowerCase();          // 服务器版本号
            
            Log.d(TAG, "getAppVersion - 服务器版本: " + inVersion + ", 本地版本: " + nowVersion);
            
            // Versions compare part by part as numbers, so "1.10" is newer than "1.9".
            if (compareVersions(inVersion, nowVersion) > 0) {
                Log.d(TAG, "getAppVersion - 发现新版本，弹出更新对话框");
                String appNshow = initBean.msg.appNshow;
                String url = initBean.msg.appNurl;
                // Notes are separated by ";" and each one goes on its own line, so "Fix A;Fix B"
                // becomes "Fix A\nFix B". A null value gives an empty array.
                String[] appNshows = appNshow != null ? appNshow.split(";") : new String[0];
                String updateNotes = "";

                if (appNshows.length > 0) {
                    StringBuilder msg = new StringBuilder();
                    for (int i = 0; i < appNshows.length; i++) {
                        if (i == appNshows.length - 1) {
                            msg.append(appNshows[i]);
                        } else {
                            msg.append(appNshows[i]).append("\n");
                        }
                    }
                    updateNotes = msg.toString();
                }

                // An empty appNshow splits into one empty piece, so the notes end up "" and this
                // default text is used instead.
                if (updateNotes.isEmpty()) updateNotes = "有新版本可用，建议立即更新";

                // 应用内升级对话框
                AlertDialog dialog = new AlertDialog.Builder(this)
                        .setTitle("🚀 发现新版本")
                        .setMessage(updateNotes)
                        .setCancelable(false)
                        .setPositiveButton("立即更新", new UpdateNowListener(this, url))
                        .create();
                
                // Because setCancelable(false) is set, back and outside taps do not close the
                // dialog. Only the positive button, handled by UpdateNowListener with the server
                // URL, acts on it.
                dialog.show();
            } else {
                Log.d(TAG, "getAppVersion - 已是最新版本");
            }
        } else {
            Log.d(TAG, "getAppVersion - appBb 为空");
        }
    }

    /** Compares dotted versions part by part as numbers (a part's non-digits ignored, a missing part 0). */
    public static int compareVersions(String a, String b) {
        // The dot is escaped because split takes a regex. For "1.10" against "1.9", part 0 gives 1
        // and 1, then part 1 gives 10 against 9, so the result is positive. "2.0" against "2"
        // returns 0, since the missing part counts as 0.
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Long.compare(versionPart(x, i), versionPart(y, i));
            if (c != 0) return c;
        }
        return 0;
    }

    /**
     * Strips each part to its digits, so "2-beta" becomes 2 and "rc" becomes 0. An index past the
     * end also gives 0.
     */
    private static long versionPart(String[] parts, int i) {
        String digits = i < parts.length ? parts[i].replaceAll("[^0-9]", "") : "";
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }

    @Override
    public void onClick(View v) {
        ClickThrottler.throttle(v);
        int id = v.getId();
        // These ids map to indexes 0 to 3, matching the cases in selectTab and updateTabColors.
        if (id == R.id.navHome) selectTab(0);
        else if (id == R.id.navTask) selectTab(1);
        else if (id == R.id.navCommunity) selectTab(2);
        else if (id == R.id.navMine) selectTab(3);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // 重要：更新 activity 的 intent，否则 getIntent() 仍然返回旧的 intent
        setIntent(intent);
        int tabIndex = intent.getIntExtra("tab_index", defaultTab);
        // The icons are only set in init, and selectTab dereferences them through updateTabColors.
        // So a switch is skipped when init has not run yet.
        if (iconHome != null) selectTab(tabIndex);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplies the colours of the stored tab on every return to the screen, without touching
        // fragments.
        updateTabColors(currentTab);
    }

    // 存储权限请求结果
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1001) {
            // grantResults[0] is the read permission, because it was listed first in the request.
            // The result is only logged.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "存储权限已获取");
            } else {
                Log.d(TAG, "存储权限被拒绝");
            }
        }
    }

    /**
     * 两秒内再次按返回键则结束所有 Activity 并退出进程
     */
    @Override
    public void onBackPressed() {
        // A second press within 2000 ms of the recorded press takes the exit path.
        if (System.currentTimeMillis() - lastBackPressTime < 2000) {
            try {
                Stack<Activity> activities = ActivityStack.activities;
                if (activities != null && activities.size() > 0) {
                    final int size = ActivityStack.activities.size();
                    // Finishes every stored activity that is not already finishing, then clears
                    // the stack so it holds no finished activities.
                    for (int i = 0; i < size; i++) {
                        Activity activity = ActivityStack.activities.get(i);
                        if (null != ActivityStack.activities.get(i) && !activity.isFinishing()) {
                            activity.finish();
                        }
                    }
                    ActivityStack.activities.clear();
                }
                // Ends the app's own process by its pid.
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(0);
            } catch (Exception e) {
                // If anything above throws, the stack is still cleared and the exception printed.
                // Execution then goes on to stop the local server and run the default back
                // handling.
                ActivityStack.activities.clear();
                e.printStackTrace();
            }
            LocalServer manager = ServerManager.getInstance().server;
            // The server is stopped only when an instance exists and reports that it is running.
            if (manager != null && manager.running) {
                manager.stop();
            }
            super.onBackPressed();
        } else {
            // Records this press to start the two-second window that the next press is measured
            // against.
            lastBackPressTime = System.currentTimeMillis();
            Toast.makeText(this, "再按一次返回键退出应用", Toast.LENGTH_SHORT).show();
        }
    }
}
