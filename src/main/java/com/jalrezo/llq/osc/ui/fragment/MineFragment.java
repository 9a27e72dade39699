/*
 * Shows the signed-in user's account panel, or a sign-in card when no token is stored, and routes
 * every tap on the screen to one click handler. The view is inflated and wired once, then cached.
 * Each onResume repaints it from the cached user returned by UserService.getUser("") and then
 * starts a user-info request and a linked-accounts request; their results go to helper tasks and
 * callbacks built with this fragment. Most actions that need an account first check for a token
 * and open PhoneLoginActivity when it is missing. The public fenToMoney field is reset each time
 * the exchange dialog opens and can be reached by every helper object given this fragment.
 */
package com.jalrezo.llq.osc.ui.fragment;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.base.MineRefreshListener;
import androidx.base.ApiConfig;
import androidx.base.ApiUtils;
import androidx.base.e2;
import androidx.base.UserService;
import androidx.base.ge1;
import androidx.base.ExchangeAmountClickListener;
import androidx.base.ExchangeConfirmListener;
import androidx.base.ExchangeDialogPainter;
import androidx.base.LinkedAccountsCallback;
import androidx.base.ke;
import androidx.base.ExchangePreviewWatcher;
import androidx.base.ApiCallback;
import androidx.base.ne;
import androidx.base.UserInfoReplyTask;
import androidx.base.SignHelper;
import androidx.base.UserInfoFailedTask;
import androidx.base.ApiRequest;
import androidx.base.FragmentToast;
import androidx.base.ApiResponse;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.hzllq.app.R;
import com.jalrezo.llq.osc.beanry.ReUserBean;
import com.jalrezo.llq.osc.ui.activity.DeviceMarketActivity;
import com.jalrezo.llq.osc.ui.activity.MobileAboutActivity;
import com.jalrezo.llq.osc.ui.activity.MobileHomeActivity;
import com.jalrezo.llq.osc.ui.activity.MobileSettingActivity;
import com.jalrezo.llq.osc.ui.activity.MyFeedbackActivity;
import com.jalrezo.llq.osc.ui.activity.MyPostsActivity;
import com.jalrezo.llq.osc.ui.activity.PhoneLoginActivity;
import com.jalrezo.llq.osc.ui.activity.PointsHistoryActivity;
import com.jalrezo.llq.osc.ui.activity.VipActivity;
import com.jalrezo.llq.osc.ui.activity.WithdrawActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import okhttp3.Response;

/**
 * 我的页面
 */
public class MineFragment extends Fragment implements View.OnClickListener {

    // 布局容器
    public View rootView;
    /**
     * refreshUserView shows exactly one of these two containers: loggedInLayout when a token is
     * present, loggedOutLayout otherwise. loginButton opens PhoneLoginActivity directly, with no
     * token check.
     */
    public LinearLayout loggedOutLayout, loggedInLayout;
    public LinearLayout loginButton;

    // 用户信息控件
    public TextView userNameView, userSignView, vipTagView;
    /**
     * refreshUserView shows avatarImage and hides avatarPlaceholder only when the user has a
     * non-empty pic; in every other case the placeholder is shown instead.
     */
    public ImageView avatarImage, avatarPlaceholder;
    /**
     * These views are filled from the cached user info when logged in. When logged out they are
     * reset to "0.00", "0" and "0".
     */
    public TextView vipExpireView, moneyView, pointsView, devicesView;

    // 用户操作区
    public View openVipView, exchangeView, exchangeFenView;
    /**
     * Each of these action views is wired to onClick, which dispatches on the view id. logoutView
     * is also hidden while logged out.
     */
    public View rechargeView, devicesButton, logoutView;
    public ImageButton settingsButton;

    // 下拉刷新与菜单列表入口
    public SwipeRefreshLayout refreshLayout;
    /**
     * Each menu row is expected to contain menuIconContainer, menuIcon, menuTitle and menuDesc,
     * which bindMenuItem fills. Three of the rows also hold a menuBadge.
     */
    public View myPostsView, deviceLinkView, deviceMarketView, myPluginsView, myFeedbackView;
    public View myOrdersView, earnPointsView, addressView, aboutView, withdrawView;

    // 角标控件
    public TextView myPostsBadge, myPluginsBadge, myFeedbackBadge;
    /**
     * Exchange direction used by the exchange dialog. onClick sets it back to true before the
     * dialog is built, so each dialog starts in the points-to-money direction whatever was chosen
     * last time.
     */
    public boolean fenToMoney = true;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated view is kept in rootView, so when the fragment's view is created again the
        // same tree comes back. In that case every lookup and listener assignment below is
        // skipped, because they were already done once for this instance.
        if (rootView == null) {
            // attachToRoot is false because the fragment machinery attaches the returned view to
            // the container itself.
            rootView = inflater.inflate(R.layout.fragment_user, container, false);

            // ---------- 基本容器 ----------
            loggedOutLayout = rootView.findViewById(R.id.ll_user_logins);
            loggedInLayout = rootView.findViewById(R.id.fl_user_in);

            // ---------- 登录区域 ----------
            loginButton = rootView.findViewById(R.id.ll_user_login);
            userNameView = rootView.findViewById(R.id.llUserMac);
            userSignView = rootView.findViewById(R.id.userSign);
            vipTagView = rootView.findViewById(R.id.userVipTag);
            avatarImage = rootView.findViewById(R.id.userAvatarImage);
            avatarPlaceholder = rootView.findViewById(R.id.userAvatarIcon);

            // ---------- 用户面板区域（已登录）----------
            vipExpireView = rootView.findViewById(R.id.vipExpireText);
            moneyView = rootView.findViewById(R.id.userMoney);
            pointsView = rootView.findViewById(R.id.llUserPrice);
            devicesView = rootView.findViewById(R.id.userDevices);

            openVipView = rootView.findViewById(R.id.ll_user_openVip);
            exchangeView = rootView.findViewById(R.id.btnExchange);
            exchangeFenView = rootView.findViewById(R.id.btnExchangeFen);
            rechargeView = rootView.findViewById(R.id.btnRecharge);
            devicesButton = rootView.findViewById(R.id.btnDevices);
            logoutView = rootView.findViewById(R.id.btnLogout);

            // ---------- 设置按钮 ----------
            settingsButton = rootView.findViewById(R.id.user_System_settings);

            // ---------- 下拉刷新 ----------
            refreshLayout = rootView.findViewById(R.id.swipeRefresh);
            // Every lookup is null-checked before use, so a layout that lacks a view still builds.
            // The rest of the class follows the same rule.
            if (refreshLayout != null) {
                refreshLayout.setColorSchemeResources(R.color.mobile_primary);
                // The refresh listener receives this fragment, so pulling down can reach its
                // methods and its refreshLayout.
                refreshLayout.setOnRefreshListener(new MineRefreshListener(this));
            }

            // ---------- 菜单列表入口 ----------
            myPostsView = rootView.findViewById(R.id.menuMyPosts);
            deviceLinkView = rootView.findViewById(R.id.menuDeviceLink);
            deviceMarketView = rootView.findViewById(R.id.menuDeviceMarket);
            myPluginsView = rootView.findViewById(R.id.menuMyPlugins);
            myFeedbackView = rootView.findViewById(R.id.menuMyFeedback);
            myOrdersView = rootView.findViewById(R.id.menuMyOrders);
            earnPointsView = rootView.findViewById(R.id.menuEarnPoints);
            addressView = rootView.findViewById(R.id.menuAddress);
            aboutView = rootView.findViewById(R.id.menuAbout);
            withdrawView = rootView.findViewById(R.id.menuWithdraw);

            // ---------- 绑定菜单列表数据（图标与标题）----------
            bindMenuItem(myPostsView, R.drawable.shape_menu_icon_purple, R.drawable.ic_file, "我的发布", "查看发布的内容");
            bindMenuItem(deviceLinkView, R.drawable.shape_menu_icon_blue, R.drawable.ic_friends, "设备关联", "绑定/管理我的设备");
            bindMenuItem(deviceMarketView, R.drawable.shape_menu_icon_orange, R.drawable.ic_store, "设备市场", "选购随身WiFi设备");
            bindMenuItem(myPluginsView, R.drawable.shape_menu_icon_green, R.drawable.ic_puzzle, "我的插件", "管理提交的插件");
            bindMenuItem(myFeedbackView, R.drawable.shape_menu_icon_pink, R.drawable.ic_comments, "我的反馈", "查看反馈记录/提交反馈");
            bindMenuItem(myOrdersView, R.drawable.shape_menu_icon_indigo, R.drawable.ic_order, "我的订单", "查看购买记录");
            bindMenuItem(earnPointsView, R.drawable.shape_menu_icon_yellow, R.drawable.ic_coins, "账户明细", "查看积分/余额变动记录");
            bindMenuItem(withdrawView, R.drawable.shape_menu_icon_green, R.drawable.ic_withdraw, "提现", "余额提现到支付宝/微信");
            bindMenuItem(addressView, R.drawable.shape_menu_icon_purple, R.drawable.ic_location, "收货地址", null);
            bindMenuItem(aboutView, R.drawable.shape_menu_icon_blue, R.drawable.ic_info, "关于我们", null);

            // ---------- 角标初始化 ----------
            if (myPostsView != null) myPostsBadge = myPostsView.findViewById(R.id.menuBadge);
            if (myPluginsView != null) myPluginsBadge = myPluginsView.findViewById(R.id.menuBadge);
            if (myFeedbackView != null) myFeedbackBadge = myFeedbackView.findViewById(R.id.menuBadge);

            // ======================= 事件绑定 =======================
            // 登录/退出/VIP 区
            if (loginButton != null) loginButton.setOnClickListener(this);
            if (openVipView != null) openVipView.setOnClickListener(this);
            if (settingsButton != null) settingsButton.setOnClickListener(this);
            if (exchangeView != null) exchangeView.setOnClickListener(this);
            if (exchangeFenView != null) exchangeFenView.setOnClickListener(this);
            if (rechargeView != null) rechargeView.setOnClickListener(this);
            if (devicesButton != null) devicesButton.setOnClickListener(this);
            if (logoutView != null) logoutView.setOnClickListener(this);

            // 列表项点击
            if (myPostsView != null) myPostsView.setOnClickListener(this);
            if (deviceLinkView != null) deviceLinkView.setOnClickListener(this);
            if (deviceMarketView != null) deviceMarketView.setOnClickListener(this);
            if (myPluginsView != null) myPluginsView.setOnClickListener(this);
            if (myFeedbackView != null) myFeedbackView.setOnClickListener(this);
            if (myOrdersView != null) myOrdersView.setOnClickListener(this);
            if (earnPointsView != null) earnPointsView.setOnClickListener(this);
            if (addressView != null) addressView.setOnClickListener(this);
            if (aboutView != null) aboutView.setOnClickListener(this);
            if (withdrawView != null) withdrawView.setOnClickListener(this);
        }

        return rootView;
    }

    // ============ 网络请求 ============
    public static void loadLinkedAccounts(MineFragment fragment, String token) {
        // t is Unix time in seconds (milliseconds / 1000). The token is sent both as a parameter
        // and inside the sign value. The result goes to LinkedAccountsCallback together with the fragment passed in.
        String url = ApiUtils.buildUrl("linked_accounts");
        // The request is typed to a String body. Results are not handled here; they go to
        // LinkedAccountsCallback.
        ApiRequest<String> request = new ApiRequest<>(url);
        request.params("token", token)
                .params("t", System.currentTimeMillis() / 1000)
                .params("sign", SignHelper.sign("token=", token))
                .execute(new LinkedAccountsCallback(fragment));
    }
    
    /**
     * 检查是否已登录，未登录则跳转登录页
     */
    public final boolean checkLogin() {
        // Logged in means a stored user exists and ApiUtils.isNotEmpty accepts its token. Otherwise the login
        // screen opens and false is returned, so callers must return right away.
        ReUserBean user = UserService.getUser("");
        if (user == null || !ApiUtils.isNotEmpty(user.msg.token)) {
            startActivity(new Intent(getActivity(), PhoneLoginActivity.class));
            return false;
        }
        return true;
    }
    
    /**
     * 已登录时显示功能开发中提示，未登录则跳转登录页
     */
    public final void toastIfLoggedIn(String feature) {
        // Uses the same token test as checkLogin. A signed-in user sees the feature text as a
        // toast instead of being taken to a screen.
        ReUserBean user = UserService.getUser("");
        if (user == null || !ApiUtils.isNotEmpty(user.msg.token)) {
            startActivity(new Intent(getActivity(), PhoneLoginActivity.class));
        } else {
            FragmentToast.show(this, feature, 0);
        }
    }

    /**
     * Loads the latest account data for the stored token. showMessage is passed unchanged to
     * whichever result task runs, so a pull-to-refresh can report the outcome while the silent
     * refresh in refreshUserView does not.
     */
    public final void refreshUserInfo(boolean showMessage) {
        ReUserBean user = UserService.getUser("");
        // Unlike the other login checks, this one only rejects a null token, so an empty token
        // still sends a request. Stopping the spinner on this path keeps a pull-to-refresh from
        // spinning forever when there is no one to refresh.
        if (user == null || user.msg == null || user.msg.token == null) {
            if (refreshLayout != null) refreshLayout.setRefreshing(false);
            return;
        }

        // The token is captured here so the anonymous callback can hand the exact value it sent on
        // to UserInfoReplyTask.
        String token = user.msg.token;
        String url = ApiUtils.buildUrl("user_info");
        ApiRequest<String> request = new ApiRequest<>(url);
        request.params("token", token)
                .params("t", System.currentTimeMillis() / 1000)
                .params("sign", SignHelper.sign("token=", token))
                .execute(new ApiCallback() {
                    @Override
                    public void onSuccess(ApiResponse response) {
                        // The reply can arrive after the fragment has left its activity.
                        // getActivity() then returns null and the result is dropped instead of
                        // being applied to a view that is no longer shown.
                        if (getActivity() == null) return;
                        // runOnUiThread runs the task at once when already on the main thread and
                        // otherwise posts it there. This keeps all view updates on the main thread
                        // whatever thread delivers the callback.
                        getActivity().runOnUiThread(new UserInfoReplyTask(MineFragment.this, response, token, showMessage));
                    }

                    @Override
                    public void onError(ApiResponse response) {
                        if (getActivity() == null) return;
                        getActivity().runOnUiThread(new UserInfoFailedTask(MineFragment.this, showMessage));
                    }

                    @Override
                    public Object convertResponse(Response response) throws Throwable {
                        // Reads the whole body as a string, or "" when there is no body. OkHttp's
                        // string() consumes the body, so it can be read only once.
                        return response.body() != null ? response.body().string() : "";
                    }
                });
    }

    // ============ UI 绑定与刷新 ============
    public final void bindMenuItem(View itemView, int iconBgRes, int iconRes, String title, String subtitle) {
        // A row missing from the layout is skipped, so the calls in onCreateView need no null
        // checks of their own.
        if (itemView == null) return;

        FrameLayout iconContainer = itemView.findViewById(R.id.menuIconContainer);
        ImageView icon = itemView.findViewById(R.id.menuIcon);
        TextView titleView = itemView.findViewById(R.id.menuTitle);
        TextView descView = itemView.findViewById(R.id.menuDesc);

        if (iconContainer != null) iconContainer.setBackgroundResource(iconBgRes);
        if (icon != null) icon.setImageResource(iconRes);
        if (titleView != null) titleView.setText(title);
        // A null subtitle hides the description with GONE, which also removes its space from the
        // row. A non-null one forces it VISIBLE again in case it was hidden earlier.
        if (descView != null) {
            if (subtitle != null) {
                descView.setText(subtitle);
                descView.setVisibility(View.VISIBLE);
            } else {
                descView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Paints the screen from the user cached in UserService and, when signed in, starts both
     * network refreshes. onResume calls it, so it runs every time the fragment comes back to the
     * front.
     */
    public final void refreshUserView() {
        ReUserBean user = UserService.getUser("");
        // Signed in means a stored user exists and ApiUtils.isNotEmpty accepts its token. This is
        // the same test used by checkLogin, toastIfLoggedIn and the click branches.
        boolean hasLogin = user != null && ApiUtils.isNotEmpty(user.msg.token);

        if (hasLogin) {
            // 已登录：显示用户主面板，隐藏登录卡片
            if (loggedOutLayout != null) loggedOutLayout.setVisibility(View.GONE);
            if (loggedInLayout != null) loggedInLayout.setVisibility(View.VISIBLE);
            if (logoutView != null) logoutView.setVisibility(View.VISIBLE);

            // 基本信息
            if (userNameView != null && user.msg.info != null && user.msg.info.name != null) {
                userNameView.setText(user.msg.info.name);
            }
            if (userSignView != null) {
                // A missing signature falls back to a fixed default text instead of keeping the
                // old one.
                userSignView.setText(user.msg.info != null && user.msg.info.sign != null ? user.msg.info.sign : "这个人很懒没有写签名");
            }

            // VIP 标签与图标
            if (vipTagView != null && vipExpireView != null) {
                // vip holds an expiry time in seconds; any value above zero counts as an active
                // VIP. It is widened to long before the multiply by 1000, because in int
                // arithmetic 2,000,000,000 × 1000 would go past 2,147,483,647. As a long the
                // result is 2,000,000,000,000 milliseconds.
                if (user.msg.info != null && user.msg.info.vip != null && user.msg.info.vip > 0) {
                    vipTagView.setVisibility(View.VISIBLE);
                    long timestamp = ((long) user.msg.info.vip) * 1000L;
                    // SimpleDateFormat uses the device's default time zone, so the same expiry
                    // second can show as a different day on devices in different zones.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                    String dateStr = sdf.format(new Date(timestamp));
                    vipExpireView.setText("有效期至 " + dateStr);
                } else {
                    vipTagView.setVisibility(View.GONE);
                    vipExpireView.setText("开通VIP享受更多特权");
                }
            }

            // 头像（优先使用 pic）
            if (user.msg.info != null && !TextUtils.isEmpty(user.msg.info.pic)) {
                if (avatarImage != null && avatarPlaceholder != null) {
                    avatarImage.setVisibility(View.VISIBLE);
                    avatarPlaceholder.setVisibility(View.GONE);
                    String pic = user.msg.info.pic;
                    // A pic that does not start with "http" (which also matches "https") is
                    // treated as a relative path and prefixed with ApiConfig.baseUrl. Anything else is loaded
                    // as is.
                    if (!pic.startsWith("http")) pic = ApiConfig.baseUrl + pic;
                    // Glide.with(this) ties the load to this fragment's lifecycle, and circleCrop
                    // crops the picture to a circle before it is placed in avatarImage.
                    Glide.with(this)
                            .load(pic)
                            .circleCrop()
                            .into(avatarImage);
                }
            } else {
                // With no pic, the placeholder is shown. This also hides an avatar drawn by an
                // earlier paint for a different user.
                if (avatarImage != null) avatarImage.setVisibility(View.GONE);
                if (avatarPlaceholder != null) avatarPlaceholder.setVisibility(View.VISIBLE);
            }

            // 金额/积分/设备
            if (moneyView != null && user.msg.info != null && user.msg.info.money != null) {
                // money is a string and is shown exactly as stored. fen and devices are numbers
                // turned into text with String.valueOf.
                moneyView.setText(user.msg.info.money);
            }
            if (pointsView != null && user.msg.info != null && user.msg.info.fen != null) {
                pointsView.setText(String.valueOf(user.msg.info.fen));
            }
            if (devicesView != null && user.msg.info != null && user.msg.info.devices != null) {
                devicesView.setText(String.valueOf(user.msg.info.devices));
            }

            // The cached values are painted first so the screen fills at once. The silent refresh
            // and the linked-accounts request then run on every resume while signed in.
            refreshUserInfo(false);
            loadLinkedAccounts(this, user.msg.token);
        } else {
            // 未登录：显示登录卡片，隐藏用户主面板
            if (loggedOutLayout != null) loggedOutLayout.setVisibility(View.VISIBLE);
            if (loggedInLayout != null) loggedInLayout.setVisibility(View.GONE);
            if (logoutView != null) logoutView.setVisibility(View.GONE);

            if (userNameView != null) userNameView.setText("未登录");
            if (userSignView != null) userSignView.setText("登录后享受更多特权");
            if (vipTagView != null) vipTagView.setVisibility(View.GONE);
            if (vipExpireView != null) vipExpireView.setText("开通VIP享受更多特权");

            if (moneyView != null) moneyView.setText("0.00");
            if (pointsView != null) pointsView.setText("0");
            if (devicesView != null) devicesView.setText("0");

            if (avatarImage != null) avatarImage.setVisibility(View.GONE);
            if (avatarPlaceholder != null) avatarPlaceholder.setVisibility(View.VISIBLE);

            // 未登录时隐藏角标
            if (myPostsBadge != null) myPostsBadge.setVisibility(View.GONE);
            // Badges are hidden here only. The signed-in branch never makes them visible, so any
            // other visibility change happens outside this class.
            if (myPluginsBadge != null) myPluginsBadge.setVisibility(View.GONE);
            if (myFeedbackBadge != null) myFeedbackBadge.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        // Dispatches on the id of the tapped view. Each id must match a listener set in
        // onCreateView; an id with no branch does nothing.
        int id = view.getId();

        // 登录/VIP/设置/兑换/充值/设备/退出
        if (id == R.id.ll_user_login) {
            // Opens the login screen with no check, so a signed-in user can still reach it from
            // here.
            startActivity(new Intent(getActivity(), PhoneLoginActivity.class));
        } else if (id == R.id.ll_user_openVip) {
            // The same token test as checkLogin, written inline: the VIP screen opens only for a
            // signed-in user.
            ReUserBean user = UserService.getUser("");
            if (user == null || !ApiUtils.isNotEmpty(user.msg.token)) {
                startActivity(new Intent(getActivity(), PhoneLoginActivity.class));
            } else {
                Intent intent = new Intent(getActivity(), VipActivity.class);
                startActivity(intent);
            }
        } else if (id == R.id.user_System_settings) {
            startActivity(new Intent(getActivity(), MobileSettingActivity.class));
        } else if (id == R.id.btnExchange) {
            // 兑换弹窗
            ReUserBean user = UserService.getUser("");
            // The exchange dialog needs a token. Without one the login screen opens and the dialog
            // is never built.
            if (user == null || !ApiUtils.isNotEmpty(user.msg.token)) {
                startActivity(new Intent(getActivity(), PhoneLoginActivity.class));
                return;
            }
            // Missing points count as 0 and missing money as "0.00". Both balances are read once
            // here and passed as fixed values to the painter and listeners below.
            final int currentFen = (user.msg.info != null && user.msg.info.fen != null) ? user.msg.info.fen : 0;
            String moneyStr = (user.msg.info != null && user.msg.info.money != null) ? user.msg.info.money : "0.00";
            // Thousands separators are removed before parsing, so "1,234.50" becomes 1234.5.
            final double currentMoney = Double.parseDouble(moneyStr.replace(",", ""));
            
            // A null parent is passed because the AlertDialog provides the parent once setView is
            // called.
            View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_exchange, null);
            EditText etAmount = dialogView.findViewById(R.id.etAmount);
            TextView tvPreview = dialogView.findViewById(R.id.tvPreview);
            TextView tvCurrentAsset = dialogView.findViewById(R.id.tvCurrentAsset);
            TextView tvAssetLabel = dialogView.findViewById(R.id.tvAssetLabel);
            TextView tvDialogTitle = dialogView.findViewById(R.id.tvDialogTitle);
            TextView tvInputUnit = dialogView.findViewById(R.id.tvInputUnit);
            TextView tvPreviewLabel = dialogView.findViewById(R.id.tvPreviewLabel);
            TextView btnFenToMoney = dialogView.findViewById(R.id.btnFenToMoney);
            TextView btnMoneyToFen = dialogView.findViewById(R.id.btnMoneyToFen);
            TextView tvExchangeDesc = dialogView.findViewById(R.id.tvExchangeDesc);
            TextView btnQuick1 = dialogView.findViewById(R.id.btnQuick1);
            TextView btnQuick2 = dialogView.findViewById(R.id.btnQuick2);
            TextView btnQuick3 = dialogView.findViewById(R.id.btnQuick3);
            TextView btnQuickAll = dialogView.findViewById(R.id.btnQuickAll);
            TextView btnCancel = dialogView.findViewById(R.id.btnCancel);
            TextView btnConfirm = dialogView.findViewById(R.id.btnConfirm);
            
            // 重置兑换方向
            fenToMoney = true;
            
            // 更新UI显示函数
            ExchangeDialogPainter updateUI = new ExchangeDialogPainter(this, tvDialogTitle, tvAssetLabel, tvCurrentAsset, currentFen, tvInputUnit, tvPreviewLabel, etAmount, tvExchangeDesc, btnQuick1, btnQuick2, btnQuick3, btnFenToMoney, btnMoneyToFen, currentMoney, tvPreview);
            // run() is called once so the dialog opens already painted for the points-to-money
            // direction. The same painter instance is also given to the listeners on the two
            // direction buttons.
            updateUI.run();
            
            // 切换按钮点击监听
            btnFenToMoney.setOnClickListener(new ne(this, updateUI));
            btnMoneyToFen.setOnClickListener(new e2(this, updateUI));
            
            // 输入监听
            etAmount.addTextChangedListener(new ExchangePreviewWatcher(this, tvPreview));
            
            // 创建Dialog
            AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setView(dialogView)
                .create();
            // A transparent window background means the dialog shows only what the inflated layout
            // draws, with no default frame around it.
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            }
            
            // 快捷金额按钮
            ExchangeAmountClickListener quickAmountListener = new ExchangeAmountClickListener(this, etAmount, currentFen, currentMoney);
            // One listener object serves all four quick buttons. It receives the amount field and
            // both balances, so it has to tell the buttons apart itself.
            btnQuick1.setOnClickListener(quickAmountListener);
            btnQuick2.setOnClickListener(quickAmountListener);
            btnQuick3.setOnClickListener(quickAmountListener);
            btnQuickAll.setOnClickListener(quickAmountListener);
            
            // 取消按钮
            btnCancel.setOnClickListener(new ge1(dialog));
            
            // 确认兑换按钮
            btnConfirm.setOnClickListener(new ExchangeConfirmListener(this, etAmount, currentFen, currentMoney, dialog));
            
            // Everything is wired before show() so the dialog is interactive as soon as it
            // appears.
            dialog.show();
        } else if (id == R.id.btnExchangeFen) {
            // 跳转到明细页面
            if (!checkLogin()) return;
            // The tab extra picks which page PointsHistoryActivity opens on. Here it is 0; the
            // recharge branch uses 1, and the account-details menu row also uses 0.
            Intent intent = new Intent(getActivity(), PointsHistoryActivity.class);
            intent.putExtra("tab", 0);
            startActivity(intent);
        } else if (id == R.id.btnRecharge) {
            // 跳转到明细页面
            if (!checkLogin()) return;
            Intent intent = new Intent(getActivity(), PointsHistoryActivity.class);
            intent.putExtra("tab", 1);
            startActivity(intent);
        } else if (id == R.id.btnDevices) {
            // Opens the same activity as the device-link menu row, and neither path checks for a
            // token.
            startActivity(new Intent(getActivity(), MobileHomeActivity.class));
        } else if (id == R.id.btnLogout) {
            // 退出登录确认弹窗
            View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_logout, null);
            // The logout confirmation is a separate dialog with its own layout and the same
            // transparent window treatment as the exchange dialog.
            AlertDialog dialog = new AlertDialog.Builder(getContext())
                    .setView(dialogView)
                    .create();
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            }
            dialogView.findViewById(R.id.btnCancel).setOnClickListener(new ke(dialog));
            // This listener receives both the fragment and the dialog.
            dialogView.findViewById(R.id.btnConfirm).setOnClickListener(new e2(this, dialog));
            dialog.show();
        }
        // 菜单卡片（登录校验）
        else if (id == R.id.menuMyPosts) {
            // Each of these menu actions requires a token; checkLogin has already opened the login
            // screen when it returns false.
            if (!checkLogin()) return;
            startActivity(new Intent(getActivity(), MyPostsActivity.class));
        } else if (id == R.id.menuDeviceLink) {
            // 设备关联
            startActivity(new Intent(getActivity(), MobileHomeActivity.class));
        } else if (id == R.id.menuDeviceMarket) {
            // 设备市场
            startActivity(new Intent(getActivity(), DeviceMarketActivity.class));
        } else if (id == R.id.menuMyPlugins) {
            // 插件功能开发中提示
            toastIfLoggedIn("我的插件功能开发中");
        } else if (id == R.id.menuMyFeedback) {
            // Feedback history needs a token, so checkLogin gates this branch.
            if (!checkLogin()) return;
            startActivity(new Intent(getActivity(), MyFeedbackActivity.class));
        } else if (id == R.id.menuMyOrders) {
            // 订单功能开发中提示
            toastIfLoggedIn("我的订单功能开发中");
        } else if (id == R.id.menuEarnPoints) {
            // 使用独立的PointsHistoryActivity页面
            if (!checkLogin()) return;
            // The account-details row opens PointsHistoryActivity on tab 0, the same page as the
            // exchange-points button.
            Intent intent = new Intent(getActivity(), PointsHistoryActivity.class);
            intent.putExtra("tab", 0);
            startActivity(intent);
        } else if (id == R.id.menuAddress) {
            // 地址功能开发中提示
            toastIfLoggedIn("收货地址功能开发中");
        } else if (id == R.id.menuAbout) {
            // The about screen opens with no token check.
            startActivity(new Intent(getActivity(), MobileAboutActivity.class));
        } else if (id == R.id.menuWithdraw) {
            // 提现 - 提现到支付宝/微信
            if (!checkLogin()) return;
            // Withdrawal needs a token, so checkLogin gates it.
            startActivity(new Intent(getActivity(), WithdrawActivity.class));
        }
    }

    @Override
    public void onResume() {
        // The base class runs first, then the screen is repainted.
        super.onResume();
        // Repainting here means any change to the stored user made while another screen was on
        // top, such as after signing in or out, shows up when this fragment resumes.
        refreshUserView();
    }
}
