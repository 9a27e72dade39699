/*
 * Shows a four-column grid of home shortcuts, whose order is kept as a JSON list in Hawk and
 * filtered by the feature switches in the cached init config. reloadShortcuts runs when the view
 * is first created, on swipe-to-refresh and on every onResume; it rebuilds enabledFeatureIds
 * first, then refills shortcuts, which the adapter reads directly. A tap goes to openShortcut,
 * except on the VIP_FEATURE shortcut, which first checks sign-in and VIP expiry through
 * refreshUserInfoAndCheck and checkVipAndOpen. When the list is empty, emptyView replaces the grid
 * and, once per empty stretch, AddFeatureActivity or a settings dialog opens. The static
 * loadSavedShortcuts and saveShortcuts read and write the same Hawk key.
 */
package com.jalrezo.llq.osc.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.base.ApiUtils;
import androidx.base.UserService;
import androidx.base.SignHelper;
import androidx.base.ApiRequest;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.hzllq.app.R;
import com.jalrezo.llq.osc.beanry.InitBean;
import com.jalrezo.llq.osc.beanry.ReUserBean;
import com.jalrezo.llq.osc.ui.activity.AddFeatureActivity;
import com.jalrezo.llq.osc.ui.activity.ChatRoomListActivity;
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
import com.orhanobut.hawk.Hawk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 自定义首页 Fragment，展示快捷功能入口
 */
public class CustomHomeFragment extends Fragment {
    /**
     * Hawk key for the JSON list of ShortcutItem. reloadShortcuts and loadSavedShortcuts read it,
     * and saveShortcuts writes it.
     */
    private static final String PREF_KEY_SHORTCUTS = "home_shortcuts";
    public RecyclerView recyclerView;
    public ShortcutAdapter shortcutAdapter;
    /**
     * Backing list for ShortcutAdapter. reloadShortcuts clears and refills it in place, so the
     * adapter keeps reading the same list object.
     */
    public List<ShortcutItem> shortcuts = new ArrayList<>();
    /**
     * Feature ids that the cached config allows, rebuilt on each reload. A saved shortcut is shown
     * only when its featureId is in this set.
     */
    public Set<String> enabledFeatureIds = new HashSet<>();
    public View emptyView;
    public SwipeRefreshLayout swipeRefresh;
    /**
     * Set when the empty-list prompt is shown and cleared when a reload finds shortcuts, so later
     * onResume reloads on an empty list do not open it again.
     */
    public boolean promptShown = false;
    /**
     * Kept across view recreation so that onCreateView can return the same inflated tree.
     */
    public View rootView;

    /**
     * Maps featureId to {icon drawable, background drawable}. These pairs win over the resource
     * ids stored in a saved shortcut, both when loading and when binding.
     */
    public static final Map<String, int[]> shortcutIcons = new HashMap<>();

    static {
        shortcutIcons.put("video", new int[]{R.drawable.ic_video, R.drawable.shape_shortcut_icon_red});
        shortcutIcons.put("browser", new int[]{R.drawable.ic_browser, R.drawable.shape_shortcut_icon_blue});
        shortcutIcons.put("share_code", new int[]{R.drawable.ic_file, R.drawable.shape_shortcut_icon_green});
        shortcutIcons.put("share_image", new int[]{R.drawable.ic_share, R.drawable.shape_shortcut_icon_purple});
        shortcutIcons.put("task", new int[]{R.drawable.ic_coins, R.drawable.shape_shortcut_icon_orange});
        shortcutIcons.put("community", new int[]{R.drawable.ic_comments, R.drawable.shape_shortcut_icon_blue});
        shortcutIcons.put("device", new int[]{R.drawable.ic_zhibo, R.drawable.shape_shortcut_icon_green});
        shortcutIcons.put("device_market", new int[]{R.drawable.ic_store, R.drawable.shape_shortcut_icon_orange});
        shortcutIcons.put("chatroom", new int[]{R.drawable.ic_chat, R.drawable.shape_shortcut_icon_pink});
        shortcutIcons.put("expense", new int[]{R.drawable.ic_expense, R.drawable.shape_expense_icon_bg});
    }

    /**
     * Does nothing once the fragment has no activity. The vip field is compared as seconds with
     * the current time in seconds, so vip = 1000 at now = 1000 s counts as expired and sends the
     * user to VipActivity. When info is null the shortcut opens, but bean and bean.msg must be
     * non-null.
     */
    public static void checkVipAndOpen(CustomHomeFragment fragment, ReUserBean bean, ShortcutItem item) {
        if (fragment.getActivity() != null) {
            ReUserBean.MsgDTO.InfoDTO info = bean.msg.info;
            // 会员已到期时提示并跳转到充值页面
            if (info != null && info.vip.intValue() <= System.currentTimeMillis() / 1000L) {
                Toast.makeText(fragment.getContext(), "此功能需要会员，请先充值", Toast.LENGTH_SHORT).show();
                fragment.startActivity(new Intent(fragment.getActivity(), VipActivity.class));
            } else {
                fragment.openShortcut(item);
            }
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // 如果全局视图已经初始化，直接返回，不再重新加载布局
        if (rootView != null) {
            // The kept view still gets its list refreshed by the reload in onResume.
            return rootView;
        }
        
        rootView = inflater.inflate(R.layout.fragment_custom_home, container, false);
        recyclerView = rootView.findViewById(R.id.recyclerShortcuts);
        emptyView = rootView.findViewById(R.id.emptyView);

        swipeRefresh = rootView.findViewById(R.id.swipeRefresh);
        if (swipeRefresh != null) {
            swipeRefresh.setColorSchemeResources(R.color.mobile_primary);
            // The reload runs synchronously, so the spinner can be stopped right after it.
            swipeRefresh.setOnRefreshListener(() -> {
                reloadShortcuts();
                swipeRefresh.setRefreshing(false);
            });
        }

        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 4));
        shortcutAdapter = new ShortcutAdapter();
        recyclerView.setAdapter(shortcutAdapter);
        // Drag gestures on the grid are handled by ShortcutTouchCallback, which receives this
        // fragment.
        new ItemTouchHelper(new ShortcutTouchCallback(this)).attachToRecyclerView(recyclerView);

        ImageButton btnAddMore = rootView.findViewById(R.id.btnAddMore);
        if (btnAddMore != null) {
            btnAddMore.setOnClickListener(v -> Toast.makeText(getContext(), "请前往设置中开启功能后，再到首页拖动添加或排序", Toast.LENGTH_SHORT).show());
        }

        // 第一次加载
        reloadShortcuts();

        return rootView;
    }

    /**
     * First rebuilds enabledFeatureIds from the cached config. Each feature is on only for the
     * exact string "y", except expense, which is also on when unset. When the cache or its msg is
     * missing, expense is the only feature on. Then shortcuts is refilled from Hawk, and either
     * the grid or the empty state is chosen.
     */
    public final void reloadShortcuts() {
        // 重新加载启用的功能配置
        enabledFeatureIds.clear();

        // 从缓存读取最新的 initBean
        InitBean initBean = UserService.getInitBean("");
        Log.d("CustomHomeFragment", "loadEnabledFeaturesFromCache: initBean=" + (initBean != null ? "not null" : "null"));
        if (initBean != null && initBean.msg != null) {
            Log.d("CustomHomeFragment", "feature_video=" + initBean.msg.featureVideo +
                    ", feature_browser=" + initBean.msg.featureBrowser + ", feature_task=" + initBean.msg.featureTask);
            // 根据配置决定哪些功能可用
            if ("y".equals(initBean.msg.featureVideo)) {
                enabledFeatureIds.add("video");
            }
            if ("y".equals(initBean.msg.featureBrowser)) {
                enabledFeatureIds.add("browser");
            }
            if ("y".equals(initBean.msg.featureShareCode)) {
                enabledFeatureIds.add("share_code");
            }
            if ("y".equals(initBean.msg.featureShareImage)) {
                enabledFeatureIds.add("share_image");
            }
            if ("y".equals(initBean.msg.featureTask)) {
                enabledFeatureIds.add("task");
            }
            if ("y".equals(initBean.msg.featureCommunity)) {
                enabledFeatureIds.add("community");
            }
            if ("y".equals(initBean.msg.featureDevice)) {
                enabledFeatureIds.add("device");
            }
            if ("y".equals(initBean.msg.featureDeviceMarket)) {
                enabledFeatureIds.add("device_market");
            }
            if ("y".equals(initBean.msg.featureChatroom)) {
                enabledFeatureIds.add("chatroom");
            }
            // 记账本功能：如果明确为"y"或未配置（默认显示），则启用
            if ("y".equals(initBean.msg.featureExpense) || initBean.msg.featureExpense == null) {
                enabledFeatureIds.add("expense");
            }
        } else {
            Log.d("CustomHomeFragment", "initBean or initBean.msg is null");
            // 如果缓存为空，默认启用记账本功能
            enabledFeatureIds.add("expense");
        }

        Log.d("CustomHomeFragment", "enabledFeatureIds=" + enabledFeatureIds.toString());

        // 加载快捷方式
        shortcuts.clear();
        
        // 从 Hawk 读取数据
        String json = Hawk.get(PREF_KEY_SHORTCUTS, "");
        Log.d("CustomHomeFragment", "loadShortcuts: enabledFeatureIds=" + enabledFeatureIds.toString());
        // A missing or empty stored value leaves shortcuts empty, which leads to the empty-state
        // branch below.
        if (json != null && !json.isEmpty()) {
            try {
                Gson gson = new Gson();
                // Malformed JSON throws here and is caught below, which leaves shortcuts empty for
                // this load.
                List<ShortcutItem> savedShortcuts = gson.fromJson(json, new ShortcutListTypeToken().getType());
                if (savedShortcuts != null) {
                    // 过滤出启用的功能（基于 enabledFeatureIds）
                    List<ShortcutItem> validShortcuts = new ArrayList<>();
                    boolean changed = false;
                    for (ShortcutItem s : savedShortcuts) {
                        // Disabled entries are hidden here but stay in storage, because the save
                        // below writes the whole saved list.
                        if (!enabledFeatureIds.contains(s.featureId)) {
                            Log.d("CustomHomeFragment", "loadShortcuts: 跳过未启用功能 " + s.featureId);
                            continue;
                        }
                        // 纠正旧的 title
                        if ("share_image".equals(s.featureId) && "分享图片".equals(s.title)) {
                            s.title = "制作图片";
                            changed = true;
                        }
                        // 确保图标资源与当前资源一致
                        int[] meta = shortcutIcons.get(s.featureId);
                        // For example, a saved "chatroom" entry whose iconRes differs from the
                        // current ic_chat is rewritten to the current pair and marks the list as
                        // changed.
                        if (meta != null && (s.iconRes != meta[0] || s.backgroundRes != meta[1])) {
                            Log.d("CustomHomeFragment", "loadShortcuts: 刷新功能 " + s.featureId + " 的图标资源");
                            s.iconRes = meta[0];
                            s.backgroundRes = meta[1];
                            changed = true;
                        }
                        validShortcuts.add(s);
                    }
                    // 如果有变更，持久化一次
                    if (changed) {
                        // validShortcuts holds the same objects as savedShortcuts, so the renames
                        // and icon fixes made above are part of what is written.
                        saveShortcuts(savedShortcuts);
                    }
                    shortcuts.addAll(validShortcuts);
                }
            } catch (Exception e) {
                // A parse failure is only printed, and the list stays as cleared.
                e.printStackTrace();
            }
        }

        Log.d("CustomHomeFragment", "loadShortcuts: 最终显示 " + shortcuts.size() + " 个快捷方式");

        if (shortcuts.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            // promptShown limits the prompt to one showing until the list is non-empty again,
            // where the flag is reset.
            if (!promptShown && isAdded() && getActivity() != null) {
                promptShown = true;
                // With features left to add, the add page opens and asks for one; else the prompt.
                if (!enabledFeatureIds.isEmpty()) {
                    startActivity(new Intent(getActivity(), AddFeatureActivity.class).putExtra("force_add_one", true));
                } else getActivity().runOnUiThread(() -> {
                    new MaterialDialog.Builder(getActivity())
                            .title("提示")
                            .content("暂未配置功能，请前往设置开启功能")
                            .positiveText("去设置")
                            .cancelable(false)
                            .onPositive((dialog, which) -> {
                                startActivity(new Intent(getActivity(), MobileSettingActivity.class));
                            })
                            .show();
                });
            }
        } else {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            // A full refresh is used because the list contents were replaced as a whole.
            shortcutAdapter.notifyDataSetChanged();
            promptShown = false;
        }
    }

    /**
     * Picks a target by item.type, not featureId. Most types start an activity. community, task
     * and mine switch to tabs 2, 1 and 3, but only when the host is MainTabActivity; with any
     * other host they do nothing. An unknown type shows a toast.
     */
    public final void openShortcut(ShortcutItem item) {
        if (getActivity() == null) return;

        // item.type must be non-null, because a switch on a null String throws
        // NullPointerException.
        switch (item.type) {
            case "video":
                startActivity(new Intent(getActivity(), HomeActivity.class));
                break;

            case "browser":
                // 打开内置浏览器，默认打开首页
                Intent browserIntent = new Intent(getActivity(), WebViewActivity.class);
                browserIntent.putExtra("newUrl", "home");
                startActivity(browserIntent);
                break;

            case "share_code":
                // 分享代码功能
                startActivity(new Intent(getActivity(), ShareCodeActivity.class));
                break;

            case "share_image":
                // 分享图片功能
                startActivity(new Intent(getActivity(), ShareImageActivity.class));
                break;

            case "community":
                // 社区功能 - 切换到社区标签页
                if (getActivity() instanceof MainTabActivity) {
                    ((MainTabActivity) getActivity()).selectTab(2);
                }
                break;

            case "task":
                // 任务中心 - 切换到任务标签页
                if (getActivity() instanceof MainTabActivity) {
                    ((MainTabActivity) getActivity()).selectTab(1);
                }
                break;

            case "device":
                // 设备功能 - 打开设备首页
                startActivity(new Intent(getActivity(), MobileHomeActivity.class));
                break;
            
            case "device_market":
                // 设备市场功能 - 打开设备市场
                startActivity(new Intent(getActivity(), DeviceMarketActivity.class));
                break;
            
            case "chatroom":
                // 聊天室功能 - 打开聊天室
                startActivity(new Intent(getActivity(), ChatRoomListActivity.class));
                break;

            case "settings":
                startActivity(new Intent(getActivity(), MobileSettingActivity.class));
                break;
                
            case "expense":
                // 记账本功能 - 打开记账本
                startActivity(new Intent(getActivity(), ExpenseActivity.class));
                break;

            case "vip":
                // VIP会员功能 - 打开VIP页面
                startActivity(new Intent(getActivity(), VipActivity.class));
                break;

            case "mine":
                // 我的页面 - 切换到我的标签页
                if (getActivity() instanceof MainTabActivity) {
                    ((MainTabActivity) getActivity()).selectTab(3);
                }
                break;

            default:
                Toast.makeText(getContext(), "功能开发中", Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /** The shortcut that needs VIP. */
    public static final String VIP_FEATURE = "video";

    /**
     * The VIP shortcut: signed out, the sign-in screen opens; else the stored VIP decides at once,
     * and the server's copy is fetched into the stored user (UserInfoRefreshCallback).
     */
    public final void refreshUserInfoAndCheck(ShortcutItem item) {
        ReUserBean user = UserService.getUser("");
        // A user counts as signed in only when user.msg.token passes ApiUtils.isNotEmpty.
        // Otherwise no request is sent.
        if (user == null || user.msg == null || !ApiUtils.isNotEmpty(user.msg.token)) {
            startActivity(new Intent(getActivity(), PhoneLoginActivity.class));
            return;
        }
        // The tap is decided from the stored copy before the request goes out, so the network
        // fetch does not delay opening the shortcut.
        checkVipAndOpen(this, user, item);
        // Sends the token, the current time in seconds as t, and a SignHelper signature over the
        // token. UserInfoRefreshCallback receives this fragment, the stored user and the item.
        new ApiRequest<String>(ApiUtils.buildUrl("user_info")).params("token", user.msg.token)
                .params("t", System.currentTimeMillis() / 1000)
                .params("sign", SignHelper.sign("token=", user.msg.token))
                .execute(new UserInfoRefreshCallback(this, user, item));
    }

    /**
     * Holds no data of its own and reads the fragment's shortcuts list, so whoever changes that
     * list must notify this adapter.
     */
    public class ShortcutAdapter extends RecyclerView.Adapter<ShortcutAdapter.ShortcutViewHolder> {
        @NonNull
        @Override
        public ShortcutViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_home_shortcut, parent, false);
            return new ShortcutViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ShortcutViewHolder holder, int position) {
            ShortcutItem item = shortcuts.get(position);
            holder.nameText.setText(item.title);
            
            // 设置图标和背景
            int[] iconRes = shortcutIcons.get(item.featureId);
            if (iconRes != null) {
                holder.icon.setImageResource(iconRes[0]);
                holder.iconBg.setBackgroundResource(iconRes[1]);
            } else {
                holder.icon.setImageResource(item.iconRes);
                if (item.backgroundRes != 0) {
                    holder.iconBg.setBackgroundResource(item.backgroundRes);
                }
            }
            
            // The listener captures this position's item and is replaced on every bind, so a
            // recycled holder opens the item it currently shows.
            holder.itemView.setOnClickListener(v -> {
                if (VIP_FEATURE.equals(item.featureId)) refreshUserInfoAndCheck(item);
                else openShortcut(item);
            });
        }

        @Override
        public int getItemCount() {
            return shortcuts.size();
        }

        public class ShortcutViewHolder extends RecyclerView.ViewHolder {
            public View iconBg;
            public ImageView icon;
            public TextView nameText;

            public ShortcutViewHolder(@NonNull View itemView) {
                super(itemView);
                iconBg = itemView.findViewById(R.id.iconBg);
                icon = itemView.findViewById(R.id.ivIcon);
                nameText = itemView.findViewById(R.id.tvName);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        
        // 在 onResume 中重新加载快捷功能列表
        reloadShortcuts();
    }

    /**
     * Record mapped by Gson. Its field names are the JSON keys in the stored list, so renaming a
     * field stops saved values from being read back into it.
     */
    public static class ShortcutItem {
        public String type;
        public String title;
        public int iconRes;
        public int backgroundRes;
        public String featureId;

    }

    /**
     * Returns the whole saved list, including disabled entries and the stored icon ids. An empty,
     * missing or malformed value gives a new empty list, never null.
     */
    public static List<ShortcutItem> loadSavedShortcuts() {
        String json = Hawk.get(PREF_KEY_SHORTCUTS, "");
        if (json == null || json.isEmpty()) {
            return new ArrayList<>();
        }
        try {
            Gson gson = new Gson();
            List<ShortcutItem> list = gson.fromJson(json, new TypeToken<List<ShortcutItem>>() {}.getType());
            return list != null ? list : new ArrayList<>();
        } catch (Exception e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    /**
     * Overwrites the whole stored list with Gson's JSON of the argument. Callers must pass the
     * full list, hidden entries included, or those entries are lost.
     */
    public static void saveShortcuts(List<ShortcutItem> shortcutList) {
        Gson gson = new Gson();
        String json = gson.toJson(shortcutList);
        Hawk.put(PREF_KEY_SHORTCUTS, json);
    }
}
