/*
 * Builds the device and linked-account home screen. It shows a login card when no usable token is
 * stored. Otherwise it shows two counters, a phone-number block and a list of accounts fetched
 * from the server. init binds views and click listeners, then calls refreshLoginState, which
 * onResume also calls, so the screen is rebuilt whenever it returns to the foreground.
 * refreshLoginState first decides the phone block from the locally stored user, then
 * loadLinkedAccounts posts the token and decrypts the reply into the shared accounts list that
 * LinkedAccountAdapter renders. The shouldShowRefreshSuccess flag ties a pull-to-refresh gesture
 * to the single toast shown when that request ends.
 */
package com.jalrezo.llq.osc.ui.activity;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.base.ActionClickListener;
import androidx.base.DeviceControlDialog;
import androidx.base.IntTextSetter;
import androidx.base.MoreMenuListener;
import androidx.base.StringBuilderFactory;
import androidx.base.StringFormatter;
import androidx.base.SuffixTextSetter;
import androidx.base.TextSetter;
import androidx.base.TextViewHelper;
import androidx.base.TransferVipListener;
import androidx.base.ValueFormatter;
import androidx.base.ApiConfig;
import androidx.base.CryptoUtils;
import androidx.base.ApiUtils;
import androidx.base.UserService;
import androidx.base.ViewInflater;
import androidx.base.ClickThrottler;
import androidx.base.StringCallback;
import androidx.base.ApiRequest;
import androidx.base.ApiResponse;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.blankj.utilcode.util.ToastUtils;
import com.bumptech.glide.Glide;
import com.hzllq.app.R;
import com.jalrezo.llq.osc.base.BaseActivity;
import com.jalrezo.llq.osc.beanry.ReUserBean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One onClick handler serves every button registered in init and picks the action by view id, so a
 * new button needs both a setOnClickListener call in init and a branch in onClick.
 */
public class MobileHomeActivity extends BaseActivity implements View.OnClickListener {

    /**
     * These view fields stay null when the layout lacks the matching id, and each use in the
     * activity checks for null first, so a trimmed layout just skips that part of the screen.
     */
    public View btnBack;
    public View btnScanAdd;
    public View loginCard;
    public LinearLayout loggedInContent;
    public Button btnLogin;
    public TextView tvLinkedCount;
    public TextView tvBoundCount;
    public LinearLayout btnAddDevice;
    public LinearLayout btnDeviceMarket;
    public LinearLayout btnDeviceControl;
    public LinearLayout deviceListContent;
    public RecyclerView recyclerView;
    public View emptyDeviceTip;
    
    public LinearLayout linkedAccountsSection;
    public TextView tvLinkedPhone;
    public RecyclerView rvLinkedAccounts;
    public View emptyLinkedTip;
    public View bindPhoneTip;
    public View btnBindPhone;
    
    public SwipeRefreshLayout swipeRefresh;
    
    // 账号数据
    public LinkedAccountAdapter accountAdapter;
    /**
     * The adapter reads this list directly rather than a copy, so every change to it must be
     * followed by notifyDataSetChanged or the rows and getItemCount drift apart.
     */
    public List<LinkedAccount> accounts = new ArrayList<>();
    /**
     * Overwritten from the server fields "my_fen" and "points_per_day" on each successful load;
     * when a field is absent the same defaults, 0 and 1000, are written back.
     */
    public int myPoints = 0;
    public int pointsPerDay = 1000;
    
    // 刷新提示标志
    public boolean shouldShowRefreshSuccess = false;

    @Override
    public int getLayoutId() {
        // The layout must define the ids looked up in init; any id it lacks leaves that field
        // null.
        return R.layout.activity_my_shebei;
    }

    @Override
    public void init() {
        btnBack = findViewById(R.id.btnBack);
        btnScanAdd = findViewById(R.id.btnScanAdd);
        loginCard = findViewById(R.id.loginCard);
        loggedInContent = findViewById(R.id.loggedInContent);
        btnLogin = findViewById(R.id.btnLogin);
        tvLinkedCount = findViewById(R.id.tvLinkedCount);
        tvBoundCount = findViewById(R.id.tvBoundCount);
        btnAddDevice = findViewById(R.id.btnAddDevice);
        btnDeviceMarket = findViewById(R.id.btnDeviceMarket);
        btnDeviceControl = findViewById(R.id.btnDeviceControl);
        deviceListContent = findViewById(R.id.deviceListContent);
        recyclerView = findViewById(R.id.recyclerView);
        emptyDeviceTip = findViewById(R.id.emptyDeviceTip);
        
        linkedAccountsSection = findViewById(R.id.linkedAccountsSection);
        tvLinkedPhone = findViewById(R.id.tvLinkedPhone);
        rvLinkedAccounts = findViewById(R.id.rvLinkedAccounts);
        emptyLinkedTip = findViewById(R.id.emptyLinkedTip);
        bindPhoneTip = findViewById(R.id.bindPhoneTip);
        btnBindPhone = findViewById(R.id.btnBindPhone);
        
        // A plain LinearLayoutManager gives a vertical, single-column list.
        if (recyclerView != null) {
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
        }
        
        if (rvLinkedAccounts != null) {
            rvLinkedAccounts.setLayoutManager(new LinearLayoutManager(this));
            // The adapter exists only when the account list view exists, so accountAdapter can be
            // null and the load code checks it before notifying.
            accountAdapter = new LinkedAccountAdapter();
            rvLinkedAccounts.setAdapter(accountAdapter);
        }
        
        // 根据应用ID动态显示或隐藏"设备管理快捷功能"
        if (btnDeviceControl != null) {
            // ApiConfig.appId is compared as a string; any other value, including null, hides the
            // button.
            if ("10001".equals(ApiConfig.appId)) {
                btnDeviceControl.setVisibility(View.VISIBLE); // 盒子APP显示
            } else {
                btnDeviceControl.setVisibility(View.GONE); // 其他应用隐藏
            }
        }

        // SwipeRefreshLayout 下拉刷新
        swipeRefresh = findViewById(R.id.swipeRefresh);
        if (swipeRefresh != null) {
            swipeRefresh.setColorSchemeResources(R.color.mobile_primary);
            // The flag is set before the request starts so that whichever callback finishes it
            // shows exactly one toast and then clears the flag. A pull reloads only the account
            // list; it does not rerun the login check.
            swipeRefresh.setOnRefreshListener(() -> {
                shouldShowRefreshSuccess = true;
                loadLinkedAccounts();
            });
        }

        if (btnBack != null) btnBack.setOnClickListener(this);
        if (btnScanAdd != null) btnScanAdd.setOnClickListener(this);
        if (btnLogin != null) btnLogin.setOnClickListener(this);
        if (btnAddDevice != null) btnAddDevice.setOnClickListener(this);
        if (btnDeviceMarket != null) btnDeviceMarket.setOnClickListener(this);
        if (btnDeviceControl != null) btnDeviceControl.setOnClickListener(this);
        if (btnBindPhone != null) btnBindPhone.setOnClickListener(this);
        
        // Runs last, after all listeners are attached, so the first load starts with a fully wired
        // screen.
        refreshLoginState();
    }

    /**
     * Reads the stored user on every call, with no caching; a missing user or msg gives the empty
     * string, otherwise the token field is returned as stored.
     */
    public final String getToken() {
        ReUserBean user = UserService.getUser("");
        return user != null && user.msg != null ? user.msg.token : "";
    }

    /**
     * Logged in means a stored user with a token that ApiUtils.isNotEmpty accepts; an existing token
     * alone is not enough.
     */
    public final boolean isLoggedIn() {
        ReUserBean user = UserService.getUser("");
        return user != null && user.msg != null && ApiUtils.isNotEmpty(user.msg.token);
    }

    // 加载已同步账号列表
    public final void loadLinkedAccounts() {
        // The token is fetched fresh here, so a logout between refreshes is seen on the next load.
        String token = getToken();
        // getToken returns "" rather than null, so this check covers both no user and no token. It
        // does not run ApiUtils.isNotEmpty the way isLoggedIn does.
        if (token.isEmpty()) return;
        
        // 构建完整URL，包含应用ID参数
        String baseUrl = ApiConfig.baseUrl + "/api.php?act=linked_accounts";
        // The app id travels in the query string while the token is sent as a request parameter;
        // appId is joined by plain string concatenation, so its text form goes out as is.
        String urlWithAppId = baseUrl + "&app=" + ApiConfig.appId;
        
        android.util.Log.d("LinkedAccounts", "Loading from: " + urlWithAppId);
        
        // execute returns at once; the result arrives later in exactly one of onSuccess or
        // onError, and all view updates happen inside those callbacks.
        new ApiRequest<String>(urlWithAppId)
                .params("token", token)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(ApiResponse<String> response) {
                        try {
                            // The body is encrypted text; decrypting it must succeed before JSON
                            // parsing, and a failure in either step jumps to the catch block.
                            String rawResponse = response.body;
                            android.util.Log.d("LinkedAccounts", "Raw response: " + rawResponse);
                            
                            String decrypted = CryptoUtils.decrypt(rawResponse);
                            android.util.Log.d("LinkedAccounts", "Decrypted: " + decrypted);
                            
                            JSONObject json = new JSONObject(decrypted);
                            // A missing code reads as -1, so only an explicit 200 changes the
                            // screen. Any other code leaves every view as it was, while the
                            // finally block still stops the spinner.
                            int code = json.optInt("code", -1);
                            android.util.Log.d("LinkedAccounts", "Code: " + code);
                            
                            if (code == 200) {
                                JSONObject msg = json.optJSONObject("msg");
                                if (msg != null) {
                                    // optBoolean, optString and optInt return the given defaults
                                    // when a key is missing, so a sparse reply gives no phone, an
                                    // empty phone string and a count of 0 rather than an
                                    // exception.
                                    boolean hasPhone = msg.optBoolean("has_phone", false);
                                    String phone = msg.optString("phone", "");
                                    myPoints = msg.optInt("my_fen", 0);
                                    pointsPerDay = msg.optInt("points_per_day", 1000);
                                    int count = msg.optInt("count", 0);
                                    
                                    android.util.Log.d("LinkedAccounts", "hasPhone: " + hasPhone + ", phone: " + phone + ", count: " + count);
                                    
                                    // 更新设备计数
                                    if (tvBoundCount != null) {
                                    	// The same count is written to both counters, replacing
                                    	// the "0" placeholders that refreshLoginState set.
                                    	tvBoundCount.setText(String.valueOf(count));
                                }
                                if (tvLinkedCount != null) {
                                	tvLinkedCount.setText(String.valueOf(count));
                                }
                                    
                                    // 检查本地是否有手机号
                                    if (!hasPhone) {
                                        ReUserBean user = UserService.getUser("");
                                        if (user != null && user.msg != null && user.msg.info != null) {
                                            String localPhone = user.msg.info.phone;
                                            android.util.Log.d("LinkedAccounts", "Local phone: " + localPhone);
                                            // The length check keeps both substring calls in
                                            // range; a shorter or null local phone leaves hasPhone
                                            // false and leads to the bind prompt.
                                            if (localPhone != null && localPhone.length() >= 11) {
                                                hasPhone = true;
                                                phone = localPhone.substring(0, 3) + "****" + localPhone.substring(localPhone.length() - 4);
                                            }
                                        }
                                    }
                                    
                                    // 如果本地或服务器有手机号
                                    if (hasPhone) {
                                        // 有手机号，显示关联账号模块
                                        if (bindPhoneTip != null) bindPhoneTip.setVisibility(View.GONE);
                                        if (linkedAccountsSection != null) linkedAccountsSection.setVisibility(View.VISIBLE);
                                        // Here the phone string comes either from the server reply
                                        // or from the masked local number, whichever the step
                                        // above settled on.
                                        if (tvLinkedPhone != null) tvLinkedPhone.setText("手机号: " + phone);
                                        
                                        // 解析账号列表
                                        accounts.clear();
                                        JSONArray accountsArray = msg.optJSONArray("accounts");
                                        android.util.Log.d("LinkedAccounts", "Accounts array: " + (accountsArray != null ? accountsArray.toString() : "null"));
                                        
                                        if (accountsArray != null && accountsArray.length() > 0) {
                                            for (int i = 0; i < accountsArray.length(); i++) {
                                                // getJSONObject throws when an element is not an
                                                // object, which ends the loop and moves to the catch
                                                // block, skipping the visibility changes and notify
                                                // below.
                                                JSONObject accountJson = accountsArray.getJSONObject(i);
                                                LinkedAccount account = new LinkedAccount();
                                                // Missing keys become 0 for ints and the empty
                                                // string for optString, while offline_seconds
                                                // defaults to -1 so the row later shows the plain
                                                // offline label.
                                                account.accountId = accountJson.optInt("id");
                                                account.user = accountJson.optString("user");
                                                account.name = accountJson.optString("name");
                                                account.avatarUrl = accountJson.optString("pic");
                                                account.vipDays = accountJson.optInt("vip_days");
                                                accountJson.optString("vip_status");
                                                account.model = accountJson.optString("model");
                                                account.lastTimeStr = accountJson.optString("last_time_str");
                                                // 解析应用ID
                                                account.appId = accountJson.optInt("appid", 0);
                                                // 在线状态字段
                                                account.isOnline = accountJson.optBoolean("is_online", false);
                                                accountJson.optLong("last_active", 0);
                                                accountJson.optString("last_active_str", "");
                                                account.offlineSeconds = accountJson.optInt("offline_seconds", -1);
                                                account.deviceIp = accountJson.optString("device_ip", "");
                                                accounts.add(account);
                                            }
                                            // A non-empty array shows the list and hides the empty
                                            // tip; both views are switched together so exactly one
                                            // of them is visible.
                                            if (emptyLinkedTip != null) emptyLinkedTip.setVisibility(View.GONE);
                                            if (rvLinkedAccounts != null) rvLinkedAccounts.setVisibility(View.VISIBLE);
                                            if (accountAdapter != null) {
                                                accountAdapter.notifyDataSetChanged();
                                            }
                                        } else {
                                            // A missing or empty "accounts" array shows the empty
                                            // tip and hides the list, and the adapter is notified
                                            // so no stale rows remain.
                                            if (emptyLinkedTip != null) emptyLinkedTip.setVisibility(View.VISIBLE);
                                            if (rvLinkedAccounts != null) rvLinkedAccounts.setVisibility(View.GONE);
                                            accounts.clear();
                                            if (accountAdapter != null) {
                                                accountAdapter.notifyDataSetChanged();
                                            }
                                        }
                                    } else {
                                        // 无手机号，显示绑定提示
                                        if (bindPhoneTip != null) bindPhoneTip.setVisibility(View.VISIBLE);
                                        // Without any phone the whole section is hidden, but the
                                        // accounts list itself is left as it was.
                                        if (linkedAccountsSection != null) linkedAccountsSection.setVisibility(View.GONE);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // Any exception here, from decryption, JSON parsing or a bad array
                            // element, is only logged; views already changed before the failure
                            // keep their new state.
                            e.printStackTrace();
                            android.util.Log.e("LinkedAccounts", "Error: " + e.getMessage());
                        } finally {
                            // The finally block runs on every success path, so the spinner always
                            // stops. The success toast depends only on the gesture flag, not on
                            // the reply code or on whether parsing finished.
                            if (swipeRefresh != null) swipeRefresh.setRefreshing(false);
                            if (shouldShowRefreshSuccess) {
                                ToastUtils.showShort("刷新成功");
                                shouldShowRefreshSuccess = false;
                            }
                        }
                    }
                    
                    @Override
                    public void onError(ApiResponse<String> response) {
                        // The message falls back to "unknown" when the response carries no
                        // exception object.
                        android.util.Log.e("LinkedAccounts", StringBuilderFactory.create("Network error: ").append(response.exception != null ? response.exception.getMessage() : "unknown").toString());
                        if (swipeRefresh != null) swipeRefresh.setRefreshing(false);
                        // The flag is cleared here too, so a later load that was not started by a
                        // pull shows no toast.
                        if (shouldShowRefreshSuccess) {
                            ToastUtils.showShort("刷新失败");
                            shouldShowRefreshSuccess = false;
                        }
                        // 网络错误时，也检查本地是否有手机号
                        ReUserBean user = UserService.getUser("");
                        if (user != null && user.msg != null && user.msg.info != null) {
                            String localPhone = user.msg.info.phone;
                            if (localPhone != null && localPhone.length() >= 11) {
                                if (bindPhoneTip != null) bindPhoneTip.setVisibility(View.GONE);
                                if (linkedAccountsSection != null) linkedAccountsSection.setVisibility(View.VISIBLE);
                                String maskedPhone = localPhone.substring(0, 3) + "****" + localPhone.substring(localPhone.length() - 4);
                                if (tvLinkedPhone != null) TextViewHelper.setConcatenatedText("手机号: ", maskedPhone, tvLinkedPhone);
                                if (emptyLinkedTip != null) emptyLinkedTip.setVisibility(View.VISIBLE);
                                if (rvLinkedAccounts != null) rvLinkedAccounts.setVisibility(View.GONE);
                                return;
                            }
                        }
                        // Reached when there is no stored user, info or long enough phone; the
                        // accounts list itself is not touched on this path.
                        if (bindPhoneTip != null) bindPhoneTip.setVisibility(View.VISIBLE);
                        if (linkedAccountsSection != null) linkedAccountsSection.setVisibility(View.GONE);
                    }
                });
    }
    
    /**
     * Called from init and onResume. When logged in it resets both counters to "0", shows the
     * empty-device tip and hides the device list, then sets up the phone block from local data
     * before the server reply can adjust it.
     */
    public final void refreshLoginState() {
        if (isLoggedIn()) {
            if (loginCard != null) loginCard.setVisibility(View.GONE);
            if (loggedInContent != null) loggedInContent.setVisibility(View.VISIBLE);
            if (tvLinkedCount != null) tvLinkedCount.setText("0");
            if (tvBoundCount != null) tvBoundCount.setText("0");
            if (emptyDeviceTip != null) emptyDeviceTip.setVisibility(View.VISIBLE);
            if (deviceListContent != null) deviceListContent.setVisibility(View.GONE);

            // 本地检查手机号显示状态 - 一开始就决定显示什么
            String phone = "";
            ReUserBean user = UserService.getUser("");
            if (user != null && user.msg != null && user.msg.info != null) {
                // The stored phone field may itself be null, which the length check below handles.
                phone = user.msg.info.phone;
            }
            
            // Only the bound case is set here; with no local phone the bind tip and section keep
            // whatever visibility they had until the server reply or error callback decides.
            if (phone != null && phone.length() >= 11) {
                // 有手机号，显示关联账号模块
                if (bindPhoneTip != null) bindPhoneTip.setVisibility(View.GONE);
                if (linkedAccountsSection != null) linkedAccountsSection.setVisibility(View.VISIBLE);
                // Same mask as in the callbacks: a number such as "12345678901" shows as
                // "123****8901".
                String maskedPhone = phone.substring(0, 3) + "****" + phone.substring(phone.length() - 4);
                if (tvLinkedPhone != null) TextViewHelper.setConcatenatedText("手机号: ", maskedPhone, tvLinkedPhone);
            }

            // 然后异步加载账号列表（会再次确认手机号状态）
            loadLinkedAccounts();
        } else {
            // 未登录，显示登录卡片，隐藏已登录内容
            if (loginCard != null) loginCard.setVisibility(View.VISIBLE);
            // Logged out, no request is made, and the accounts list and counters keep their last
            // values behind the hidden content.
            if (loggedInContent != null) loggedInContent.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        // Back finishes this activity directly, the same as the on-screen back button.
        finish();
    }

    @Override
    public void onClick(View v) {
        ClickThrottler.throttle(v);
        // Ids are compared with an if/else chain; an id not listed here does nothing.
        int id = v.getId();
        if (id == R.id.btnBack) {
            finish();
        } else if (id == R.id.btnScanAdd) {
            // The scanner is opened with a plain Intent, while login goes through jumpActivity.
            startActivity(new Intent(this, QRScanActivity.class));
        } else if (id == R.id.btnLogin) {
            jumpActivity(PhoneLoginActivity.class);
        } else if (id == R.id.btnAddDevice) {
            // Checks login before the placeholder message, so logged-out users are sent to
            // the login screen instead.
            if (!isLoggedIn()) {
                ToastUtils.showShort("请先登录");
                jumpActivity(PhoneLoginActivity.class);
                return;
            }
            ToastUtils.showShort("添加设备功能开发中");
        } else if (id == R.id.btnDeviceMarket) {
            // 跳转到设备市场页面
            Intent intent = new Intent(this, DeviceMarketActivity.class);
            // The market screen opens whether or not the user is logged in.
            startActivity(intent);
        } else if (id == R.id.btnDeviceControl) {
            // 判断当前应用ID是否为10001
            if ("10001".equals(ApiConfig.appId)) {
                // 只有盒子APP显示设备管理对话框
                new DeviceControlDialog(this).show();
            }
        } else if (id == R.id.btnBindPhone) {
            // 跳转到绑定手机号页面
            Intent intent = new Intent(this, BindPhoneActivity.class);
            // After binding returns, onResume reruns refreshLoginState, so the phone block updates
            // without a manual refresh.
            startActivity(intent);
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Rebuilding here means a login or phone binding done in another screen shows up as soon
        // as this one is visible again.
        refreshLoginState();
    }
    
    // ==================== 数据类和适配器 ====================
    
    public static class LinkedAccount {
        /**
         * Plain holder filled in loadLinkedAccounts from the JSON keys id, user, name, pic,
         * vip_days, model, last_time_str, appid, is_online, offline_seconds and device_ip.
         */
        public int accountId;
        public String user;
        public String name;
        public String avatarUrl;
        public int vipDays;
        public String model;
        public String lastTimeStr;
        public int appId;  // 应用ID
        // 在线状态字段
        public boolean isOnline;
        /**
         * Seconds since the device was last seen; 0 or below, including the -1 default, is shown
         * as plain offline.
         */
        public int offlineSeconds;
        public String deviceIp;
    }
    
    /**
     * An inner, non-static class, so it reads the outer accounts list and uses the activity for
     * Glide; the item count is always the current list size.
     */
    public class LinkedAccountAdapter extends RecyclerView.Adapter<LinkedAccountAdapter.LinkedAccountViewHolder> {
        @NonNull
        @Override
        public LinkedAccountViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // The row is created unattached (false) because the RecyclerView adds it to the parent
            // itself.
            View view = ViewInflater.inflate(parent, R.layout.item_linked_account, parent, false);
            return new LinkedAccountViewHolder(view);
        }
        
        @Override
        public void onBindViewHolder(@NonNull LinkedAccountViewHolder holder, int position) {
            // position indexes straight into accounts, which is why the list and the notify calls
            // must stay in step.
            LinkedAccount account = accounts.get(position);
            
            holder.tvName.setText(account.name);
            TextSetter.setText(StringBuilderFactory.create("账号: "), account.user, holder.tvUser);
            TextSetter.setText(StringBuilderFactory.create("设备: ").append(account.model).append(" | 最后活动: "), account.lastTimeStr, holder.tvDevice);
            
            // 显示账号ID
            if (holder.tvAccountId != null) {
                IntTextSetter.setText(StringBuilderFactory.create("账号ID: "), account.accountId, holder.tvAccountId);
            }
            
            // 显示应用名称（根据appid获取）
            if (holder.tvAppId != null) {
                // 10001 maps to "盒子桌面" and 100013 to the other fixed label. Any other id shows as
                // "未知应用(id)", so an appid of 0 from a missing key reads "未知应用(0)".
                int appId = account.appId;
                String appName = appId != 10001
                        ? appId != 100013 ? StringFormatter.concat("未知应用(", appId, ")") : "野草口令查询APP"
                        : "盒子桌面";
                TextViewHelper.setConcatenatedText("应用名称：", appName, holder.tvAppId);
            }
            
            // VIP显示：根据vip_days是否大于0来决定显示
            if (account.vipDays > 0) {
                // VIP已激活，显示VIP徽章和天数
                holder.ivVipBadge.setVisibility(View.VISIBLE);
                // tvVipStatus is hidden in both branches; only the badge and the days text depend
                // on vipDays.
                holder.tvVipStatus.setVisibility(View.GONE);
                // 显示VIP天数
                if (holder.tvVipDays != null) {
                    holder.tvVipDays.setVisibility(View.VISIBLE);
                    // The prefix builder, day count and the "天" suffix are handed to
                    // SuffixTextSetter for the days label.
                    SuffixTextSetter.setText(StringBuilderFactory.create("VIP "), account.vipDays, "天", holder.tvVipDays);
                }
            } else {
                // 未激活VIP，隐藏所有VIP显示
                holder.ivVipBadge.setVisibility(View.GONE);
                holder.tvVipStatus.setVisibility(View.GONE);
                if (holder.tvVipDays != null) {
                    holder.tvVipDays.setVisibility(View.GONE);
                }
            }
            
            // 加载头像
            if (account.avatarUrl != null && !account.avatarUrl.isEmpty()) {
                // The gray shape shows while loading and on failure, and circleCrop makes the
                // avatar round.
                Glide.with(MobileHomeActivity.this)
                    .load(account.avatarUrl)
                    .placeholder(R.drawable.shape_avatar_gray)
                    .error(R.drawable.shape_avatar_gray)
                    .circleCrop()
                    .into(holder.ivAvatar);
            } else {
                // A recycled row drops the previous account's avatar.
                Glide.with(MobileHomeActivity.this).clear(holder.ivAvatar);
                // After clearing, the gray shape is set by hand so the view is never left empty.
                holder.ivAvatar.setImageResource(R.drawable.shape_avatar_gray);
            }
            
            // 在线状态
            if (holder.viewOnlineStatus != null) {
                // The dot appears only for online accounts, while the text tag below is always
                // visible.
                holder.viewOnlineStatus.setVisibility(account.isOnline ? View.VISIBLE : View.GONE);
            }
            if (holder.tvOnlineStatus != null) {
                holder.tvOnlineStatus.setVisibility(View.VISIBLE);
                
                if (account.isOnline) {
                    holder.tvOnlineStatus.setText("在线");
                    // Online rows get "在线" with the online background.
                    holder.tvOnlineStatus.setBackgroundResource(R.drawable.shape_online_tag);
                } else {
                    // 根据离线秒数格式化离线时间
                    String statusText;
                    // Integer division truncates, so 150 seconds gives 2 "分钟前", 7200 gives 2
                    // "小时前", 90000 gives 1 "天前" and 86399 gives 23 "小时前". Values of 0 or less take
                    // the plain offline text.
                    if (account.offlineSeconds > 0) {
                        if (account.offlineSeconds < 60) {
                            // Values from 1 to 59 are passed with the "秒前" suffix to
                            // ValueFormatter to build the text.
                            statusText = ValueFormatter.appendToString(new StringBuilder(), account.offlineSeconds, "秒前");
                        } else if (account.offlineSeconds < 3600) {
                            statusText = (account.offlineSeconds / 60) + "分钟前";
                        } else if (account.offlineSeconds < 86400) {
                            statusText = (account.offlineSeconds / 3600) + "小时前";
                        } else {
                            statusText = (account.offlineSeconds / 86400) + "天前";
                        }
                    } else {
                        statusText = "离线";
                    }
                    holder.tvOnlineStatus.setText(statusText);
                    // Every offline row gets the offline background, whether a time or the plain
                    // label is shown.
                    holder.tvOnlineStatus.setBackgroundResource(R.drawable.shape_offline_tag);
                }
            }
            
            // 设置按钮点击事件
            holder.btnRename.setOnClickListener(new ActionClickListener(this, account, 0));
            holder.btnTransferVip.setOnClickListener(new TransferVipListener(this, account));
            
            // 显示操控按钮 - 只有盒子APP的在线设备才显示
            if (holder.btnControl != null) {
                // account.appId is compared as an int, while the activity compares ApiConfig.appId
                // as the string "10001". The control button needs both app 10001 and is_online.
                if (account.appId == 10001 && account.isOnline) {
                    holder.btnControl.setVisibility(View.VISIBLE);
                    // The click listener is set only when the button is shown; a hidden button
                    // keeps any old listener, but it cannot be tapped.
                    holder.btnControl.setOnClickListener(new ActionClickListener(this, account, 1));
                } else {
                    holder.btnControl.setVisibility(View.GONE);
                }
            }
            
            // 更多按钮
            if (holder.btnMore != null) {
                holder.btnMore.setVisibility(View.VISIBLE);
                // The position is captured at bind time; it stays correct only because every list
                // change is followed by notifyDataSetChanged, which rebinds the rows.
                holder.btnMore.setOnClickListener(new MoreMenuListener(this, account, position));
            }
        }
        
        @Override
        public int getItemCount() {
            // Reads the live list, so it is 0 before the first successful load.
            return accounts.size();
        }

        /**
         * The listeners above receive the adapter as their first argument; this method gives them
         * the outer activity.
         */
        public MobileHomeActivity getActivity() {
            return MobileHomeActivity.this;
        }
        
        /**
         * Each view is looked up once per holder. The id-checked fields may be missing from the
         * row layout, but ivAvatar, ivVipBadge, tvName, tvUser, tvDevice, tvVipStatus, btnRename
         * and btnTransferVip are used without checks, so that layout must define them.
         */
        public class LinkedAccountViewHolder extends RecyclerView.ViewHolder {
            public ImageView ivAvatar;
            public ImageView ivVipBadge;
            public TextView tvName;
            public TextView tvUser;
            public TextView tvDevice;
            public TextView tvVipStatus;
            public TextView tvAccountId;  // 账号ID
            public TextView tvAppId;  // 应用名称
            public TextView tvOnlineStatus; // 在线状态
            public View viewOnlineStatus; // 在线状态指示灯
            public TextView btnRename;
            public TextView btnTransferVip;
            public TextView btnControl; // 操控按钮
            public ImageView btnMore;
            public TextView tvVipDays;   // VIP天数显示
            
            public LinkedAccountViewHolder(View itemView) {
                super(itemView);
                ivAvatar = itemView.findViewById(R.id.ivAvatar);
                ivVipBadge = itemView.findViewById(R.id.ivVipBadge);
                tvName = itemView.findViewById(R.id.tvName);
                tvUser = itemView.findViewById(R.id.tvUser);
                tvDevice = itemView.findViewById(R.id.tvDevice);
                tvVipStatus = itemView.findViewById(R.id.tvVipStatus);
                tvAccountId = itemView.findViewById(R.id.tvAccountId);  // 初始化账号ID
                tvAppId = itemView.findViewById(R.id.tvAppId);  // 初始化应用名称
                tvOnlineStatus = itemView.findViewById(R.id.tvOnlineStatus); // 初始化在线状态
                viewOnlineStatus = itemView.findViewById(R.id.viewOnlineStatus); // 初始化在线状态指示灯
                btnRename = itemView.findViewById(R.id.btnRename);
                btnTransferVip = itemView.findViewById(R.id.btnTransferVip);
                btnControl = itemView.findViewById(R.id.btnControl); // 初始化操控按钮
                btnMore = itemView.findViewById(R.id.btnMore);
                tvVipDays = itemView.findViewById(R.id.tvVipDays); // 初始化tvVipDays
            }
        }
    }
}
