/*
 * Lets the user pick a feature to add as a home shortcut, inside a full-window overlay dialog.
 * loadFeatureState reads the feature flags of UserService's InitBean into enabledFeatures.
 * rebuildItems then turns those keys into rows copied from AVAILABLE_FEATURES, with already-added
 * rows first and the rest after, each group in FEATURE_ORDER. Tapping any row calls addToHome,
 * which appends a shortcut to the list saved through CustomHomeFragment unless that key is already
 * there, then finishes with RESULT_OK. When started with force_add_one, Back and taps outside the
 * dialog only show a toast.
 */
package com.jalrezo.llq.osc.ui.activity;

import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.base.UserService;
import androidx.base.ViewInflater;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.hzllq.app.R;
import com.jalrezo.llq.osc.beanry.InitBean;
import com.jalrezo.llq.osc.ui.fragment.CustomHomeFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AddFeatureActivity extends AppCompatActivity {

    /**
     * One list row. added records whether a saved home shortcut already uses this key, and
     * onBindViewHolder uses it to choose the remove or add icon.
     */
    public static class FeatureItem {
        public String key;
        public String name;
        public String desc;
        public int iconRes;
        public int bgRes;
        public boolean added;

        public FeatureItem(String key, String name, String desc, int iconRes, int bgRes) {
            this.key = key;
            this.name = name;
            this.desc = desc;
            this.iconRes = iconRes;
            this.bgRes = bgRes;
            this.added = false;
        }
    }

    // 可用功能定义
    public static final Map<String, FeatureItem> AVAILABLE_FEATURES = new HashMap<>();
    static {
        // Keyed by the same strings used in FEATURE_ORDER and enabledFeatures. rebuildItems copies
        // these entries rather than editing them, so the shared static definitions keep added
        // false.
        AVAILABLE_FEATURES.put("video", new FeatureItem("video", "视频",
                "TV首页、影视资源", R.drawable.ic_video, R.drawable.shape_shortcut_icon_red));
        AVAILABLE_FEATURES.put("browser", new FeatureItem("browser", "浏览器",
                "极速浏览、网页搜索", R.drawable.ic_browser, R.drawable.shape_shortcut_icon_blue));
        AVAILABLE_FEATURES.put("share_code", new FeatureItem("share_code", "野草口令",
                "分享码、配置口令", R.drawable.ic_file, R.drawable.shape_shortcut_icon_green));
        AVAILABLE_FEATURES.put("share_image", new FeatureItem("share_image", "制作图片",
                "生成精美分享图片", R.drawable.ic_share, R.drawable.shape_shortcut_icon_purple));
        AVAILABLE_FEATURES.put("task", new FeatureItem("task", "赚钱",
                "看广告、签到、邀请好友赚积分", R.drawable.ic_coins, R.drawable.shape_shortcut_icon_orange));
        AVAILABLE_FEATURES.put("community", new FeatureItem("community", "社区",
                "分享码、帖子、交流讨论", R.drawable.ic_comments, R.drawable.shape_shortcut_icon_blue));
        AVAILABLE_FEATURES.put("device", new FeatureItem("device", "设备",
                "我的设备、绑定设备", R.drawable.ic_zhibo, R.drawable.shape_shortcut_icon_green));
        AVAILABLE_FEATURES.put("device_market", new FeatureItem("device_market", "设备市场",
                "选购随身WiFi设备", R.drawable.ic_store, R.drawable.shape_shortcut_icon_orange));
        AVAILABLE_FEATURES.put("chatroom", new FeatureItem("chatroom", "聊天室",
                "多人在线聊天交流", R.drawable.ic_chat, R.drawable.shape_shortcut_icon_pink));
        AVAILABLE_FEATURES.put("expense", new FeatureItem("expense", "记账",
                "花钱记账、离线记账、分享账单", R.drawable.ic_expense, R.drawable.shape_expense_icon_bg));
    }

    // 固定顺序
    public static final String[] FEATURE_ORDER = {"video", "browser", "share_code", "share_image", "task", "community", "device", "device_market", "chatroom", "expense"};

    // 控件
    public RecyclerView recyclerView;
    public FeatureAdapter adapter;
    /**
     * The adapter's only data. rebuildItems clears and refills it, and getItemCount and binding
     * read from it directly.
     */
    public List<FeatureItem> items = new ArrayList<>();
    /**
     * Taken from the force_add_one extra, defaulting to false when the extra or intent is missing.
     * While it is true, onBackPressed refuses to close the screen.
     */
    public boolean forceAddOne = false;

    // 功能管理数据
    public Set<String> enabledFeatures = new HashSet<>();
    public SwipeRefreshLayout swipeRefresh;
    public android.view.View loadingView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_quanbugongneng);

        forceAddOne = getIntent() != null && getIntent().getBooleanExtra("force_add_one", false);

        // Stretching the window to full size lets the overlay root cover the whole window, so taps
        // outside the dialog reach its listener. Any exception here is ignored and the screen
        // still opens.
        try {
            Window win = getWindow();
            if (win != null) {
                win.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
                win.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            }
        } catch (Exception ignored) {}

        // 弹窗交互
        android.view.View root = findViewById(R.id.overlayRoot);
        android.view.View dialog = findViewById(R.id.dialogContainer);
        TextView tvHint = findViewById(R.id.tvHint);
        if (tvHint != null && forceAddOne) {
            tvHint.setText("请至少添加一个首页功能");
        }
        if (root != null) {
            // A tap outside the dialog behaves like Back, so it is blocked in the same way while
            // forceAddOne is true.
            root.setOnClickListener(new android.view.View.OnClickListener() {
                @Override public void onClick(android.view.View v) {  onBackPressed();
                }
            });
        }
        if (dialog != null) {
            // 拦截弹窗内容区域的点击
            dialog.setOnClickListener(new android.view.View.OnClickListener() {
                // Without a listener, taps on the dialog's blank areas would fall through to the
                // root and close the screen.
                @Override public void onClick(android.view.View v) {  }
            });
        }

        // 加载视图和刷新控件
        loadingView = findViewById(R.id.loadingView);
        swipeRefresh = findViewById(R.id.swipeRefresh);
        swipeRefresh.setColorSchemeResources(R.color.mobile_primary);
        // Pull to refresh just reruns loadFeatureState, which stops the spinner at once because
        // the load is synchronous.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadFeatureState();
            }
        });

        recyclerView = findViewById(R.id.recyclerFeatures);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new FeatureAdapter();
        recyclerView.setAdapter(adapter);

        // Must come after the adapter is set, because loadFeatureState ends in rebuildItems, which
        // notifies the adapter.
        loadFeatureState();
    }

    @Override
    public void onBackPressed() {
        // Both the system Back key and a tap on the overlay root arrive here.
        if (forceAddOne) {
            android.widget.Toast.makeText(this, "请先添加一个首页功能", android.widget.Toast.LENGTH_SHORT).show();
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilding on resume picks up shortcuts saved while this screen was hidden.
        // enabledFeatures is not reread here, and an empty set skips the rebuild.
        if (!enabledFeatures.isEmpty()) {
            rebuildItems();
        }
    }

    public final void loadFeatureState() {
        // Loading happens in one synchronous pass, so the loading view and refresh spinner are
        // cleared first.
        if (loadingView != null) loadingView.setVisibility(android.view.View.GONE);
        recyclerView.setVisibility(android.view.View.VISIBLE);
        swipeRefresh.setRefreshing(false);
        // Clearing first makes each call reflect only the current config, so a feature switched
        // off since the last load drops out of the list.
        enabledFeatures.clear();
        InitBean initBean = UserService.getInitBean("");
        if (initBean != null && initBean.msg != null) {
            InitBean.MsgDTO m = initBean.msg;

            // A flag counts only when it equals "y" exactly. Null, "n" or any other value leaves
            // the feature out.
            if ("y".equals(m.featureVideo)) enabledFeatures.add("video");
            if ("y".equals(m.featureBrowser)) enabledFeatures.add("browser");
            if ("y".equals(m.featureShareCode)) enabledFeatures.add("share_code");
            if ("y".equals(m.featureShareImage)) enabledFeatures.add("share_image");
            if ("y".equals(m.featureTask)) enabledFeatures.add("task");
            if ("y".equals(m.featureCommunity)) enabledFeatures.add("community");

            if ("y".equals(m.featureDevice)) enabledFeatures.add("device");
            if ("y".equals(m.featureDeviceMarket)) enabledFeatures.add("device_market");

            if ("y".equals(m.featureChatroom)) enabledFeatures.add("chatroom");

            // 记账功能：默认开启
            if ("y".equals(m.featureExpense) || m.featureExpense == null) {
                // Unlike the other flags, a missing expense flag counts as on, and only a non-null
                // value other than "y" turns it off. Example: featureExpense null adds expense,
                // while "n" does not.
                enabledFeatures.add("expense");
            }
        } else {
            // 未取到功能配置时只开放记账功能
            enabledFeatures.add("expense");
        }
        rebuildItems();
    }

    public final void rebuildItems() {
            // Example: with enabledFeatures {video, chatroom, expense} and only chatroom saved as
            // a shortcut, items becomes chatroom, then video, then expense.
            items.clear();
            // 先加已添加的，再加未添加的；每组内保持 FEATURE_ORDER 顺序
            List<FeatureItem> addedList = new ArrayList<>();
            List<FeatureItem> notAddedList = new ArrayList<>();
            for (String k : FEATURE_ORDER) {
                // 只处理管理中开关开启的功能
                if (!enabledFeatures.contains(k)) continue;
                // The null check skips any key in FEATURE_ORDER that has no entry in
                // AVAILABLE_FEATURES.
                FeatureItem def = AVAILABLE_FEATURES.get(k);
                if (def != null) {
                    // A fresh copy is made, so setting added never touches the shared static
                    // definition.
                    FeatureItem dst = new FeatureItem(def.key, def.name, def.desc, def.iconRes, def.bgRes);
                    // 是否已添加取决于当前保存的首页快捷方式
                    List<CustomHomeFragment.ShortcutItem> saved = CustomHomeFragment.loadSavedShortcuts();
                    // loadSavedShortcuts is called inside the loop, once for each enabled key. An
                    // item counts as added when any saved shortcut's featureId equals its key.
                    boolean added = false;
                    for (CustomHomeFragment.ShortcutItem s : saved) { if (s.featureId.equals(k)) { added = true; break; } }
                    dst.added = added;
                    if (dst.added) addedList.add(dst); else notAddedList.add(dst);
                }
            }
            items.addAll(addedList);
            items.addAll(notAddedList);
            // A full notify is used because both the contents and the order of rows can change in
            // one rebuild.
            adapter.notifyDataSetChanged();
        }

    /**
     * Binds rows from the activity's items list and holds no data of its own. Any change must go
     * through items and then a notify call.
     */
    public class FeatureAdapter extends RecyclerView.Adapter<FeatureAdapter.FeatureViewHolder> {

        @NonNull
        @Override
        public FeatureViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            android.view.View view = ViewInflater.inflate(parent, R.layout.item_add_feature, parent, false);
            return new FeatureViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull FeatureViewHolder holder, int position) {
            FeatureItem item = items.get(position);
            holder.name.setText(item.name);
            holder.desc.setText(item.desc);
            holder.icon.setImageResource(item.iconRes);
            holder.iconBg.setBackgroundResource(item.bgRes);

            // Added rows show the remove icon with no tint. Other rows show the add icon tinted
            // with the primary color.
            if (item.added) {
                holder.action.setImageResource(R.drawable.ic_remove_circle);
                holder.action.setColorFilter(null);
            } else {
                holder.action.setImageResource(R.drawable.ic_add_circle);
                holder.action.setColorFilter(getResources().getColor(R.color.mobile_primary));
            }

            // Every row calls addToHome, added or not. For a row that is already added this only
            // closes the screen with RESULT_OK, and nothing is removed.
            holder.itemView.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(android.view.View v) {
                    // 加入首页
                    addToHome(item);
                }
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Looks up the row's child views once, so binding does not repeat findViewById.
         */
        public class FeatureViewHolder extends RecyclerView.ViewHolder {
            public android.view.View iconBg;
            public ImageView icon;
            public TextView name;
            public TextView desc;
            public ImageView action;

            public FeatureViewHolder(@NonNull android.view.View itemView) {
                super(itemView);
                iconBg = itemView.findViewById(R.id.iconBg);
                icon = itemView.findViewById(R.id.ivIcon);
                name = itemView.findViewById(R.id.tvName);
                desc = itemView.findViewById(R.id.tvDesc);
                action = itemView.findViewById(R.id.ivAction);
            }
        }
    }

    /**
     * 添加到首页
     */
    public final void addToHome(FeatureItem item) {
        String key = item.key;
        String name = item.name;
        int iconRes = item.iconRes;
        int bgRes = item.bgRes;

        // 检查是否已添加
        List<CustomHomeFragment.ShortcutItem> savedShortcuts = CustomHomeFragment.loadSavedShortcuts();
        boolean exists = false;
        // Duplicates are matched by featureId alone, and an existing entry's title and icons are
        // left as they are.
        for (CustomHomeFragment.ShortcutItem s : savedShortcuts) {
            if (s.featureId.equals(key)) {
                exists = true;
                break;
            }
        }

        if (!exists) {
            // 添加到列表
            CustomHomeFragment.ShortcutItem shortcut = new CustomHomeFragment.ShortcutItem();
            shortcut.featureId = key;
            shortcut.title = name;
            shortcut.iconRes = iconRes;
            shortcut.backgroundRes = bgRes;
            shortcut.type = key;
            savedShortcuts.add(shortcut);
            // The whole list, existing entries plus the new one, is passed back for saving.
            CustomHomeFragment.saveShortcuts(savedShortcuts);
        }

        // RESULT_OK is returned even when the feature was already present. Because finish is
        // called directly, the forceAddOne block in onBackPressed does not apply.
        setResult(RESULT_OK);
        finish();
    }
}
