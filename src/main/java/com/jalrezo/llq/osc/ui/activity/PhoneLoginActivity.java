/*
 * Runs a login screen with two paths: account-and-password login, and a quick login that sends a
 * phone number read from the device's active SIM subscriptions. init binds the views, attaches
 * click listeners that each receive this activity, requests the app config, then reads phone
 * numbers either directly or after a runtime permission request. readPhoneNumbers fills
 * phoneNumbers and calls updateLoginView, which puts the screen in quick mode (mode 3) when at
 * least one number exists and in account mode (mode 0) otherwise. quickLogin and accountLogin
 * disable the login button, send the device's ANDROID_ID as markcode, and pass the response to
 * task objects run on the UI thread.
 */
package com.jalrezo.llq.osc.ui.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.base.AccountLoginErrorTask;
import androidx.base.AccountLoginSuccessTask;
import androidx.base.AccountTabClickListener;
import androidx.base.BackClickListener;
import androidx.base.ConfigCallback;
import androidx.base.DismissDialogListener;
import androidx.base.EditTextHelper;
import androidx.base.LoginClickListener;
import androidx.base.LoginStateManager;
import androidx.base.PhoneTabClickListener;
import androidx.base.QuickLoginErrorTask;
import androidx.base.QuickLoginSuccessTask;
import androidx.base.SendCodeClickListener;
import androidx.base.ShowInviteClickListener;
import androidx.base.StringBuilderHelper;
import androidx.base.SwitchModeClickListener;
import androidx.base.SwitchSimClickListener;
import androidx.base.TextBuilderHelper;
import androidx.base.TextViewHelper;
import androidx.base.ApiConfig;
import androidx.base.UserService;
import androidx.base.ApiCallback;
import androidx.base.ApiRequest;
import androidx.base.ApiResponse;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.hzllq.app.R;
import com.jalrezo.llq.osc.base.BaseActivity;
import com.jalrezo.llq.osc.beanry.ReUserBean;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Response;

import org.json.JSONObject;

/**
 * Views and state are public fields, and every listener and callback task is built with a
 * reference to this activity.
 */
public class PhoneLoginActivity extends BaseActivity {

    public TextView title, subtitle, tip, switchModeButton;
    public TextView accountTab, phoneTab;
    public LinearLayout phoneInputLayout;
    public EditText phoneInput, accountInput, codeInput, passwordInput, passwordConfirmInput, inviteCodeInput;
    public TextView sendCodeButton, loginButton, showInviteButton;
    public LinearLayout codeInputLayout, inviteCodeLayout;
    public ImageButton backButton;
    public TextView currentPhoneView;

    /**
     * Nothing in this class assigns the timer; onDestroy cancels it only when it has been set.
     */
    public CountDownTimer countDownTimer;

    /**
     * Within this class, 0 is set for account login (switchToAccountMode, updateLoginView) and 3
     * for quick login (updateLoginView).
     */
    public int mode = 0;
    public boolean busy = false;
    /**
     * Read from the "inv" intent extra in init; a value above DEFAULT_INT shows the invite row and
     * is the fallback in getInviteCode.
     */
    public int inviteCode = DEFAULT_INT;

    // 快速登录相关变量
    public TextView switchSimButton;
    /**
     * Holds only 11-digit numbers with any +86/86 prefix removed; quickLogin and updateLoginView
     * both call get(selectedSimIndex), so the index must stay below the list size.
     */
    public List<String> phoneNumbers = new ArrayList<>();
    public int selectedSimIndex = 0;
    /**
     * Used as the default for the "inv" extra, so a missing extra and an explicit 0 behave the
     * same.
     */
    public static final int DEFAULT_INT = 0;

    @Override
    public int getLayoutId() {
        return R.layout.activity_my_login;
    }

    @Override
    public void init() {
        // 初始化控件
        title = findViewById(R.id.tvTitle);
        subtitle = findViewById(R.id.tvSubtitle);
        tip = findViewById(R.id.tvTip);
        switchModeButton = findViewById(R.id.tvSwitchMode);
        accountTab = findViewById(R.id.tabAccount);
        phoneTab = findViewById(R.id.tabPhone);
        phoneInputLayout = findViewById(R.id.llPhoneInput);
        phoneInput = findViewById(R.id.etPhone);
        accountInput = findViewById(R.id.etAccount);
        codeInput = findViewById(R.id.etCode);
        passwordInput = findViewById(R.id.etPassword);
        passwordConfirmInput = findViewById(R.id.etPasswordConfirm);
        inviteCodeInput = findViewById(R.id.etInviteCode);
        sendCodeButton = findViewById(R.id.btnSendCode);
        loginButton = findViewById(R.id.btnLogin);
        showInviteButton = findViewById(R.id.tvShowInvite);
        codeInputLayout = findViewById(R.id.llCodeInput);
        inviteCodeLayout = findViewById(R.id.llInviteCode);
        backButton = findViewById(R.id.btnBack);
        switchSimButton = findViewById(R.id.btnSwitchSim);
        currentPhoneView = findViewById(R.id.tvCurrentPhone);

        // 设置点击事件
        backButton.setOnClickListener(new BackClickListener(this));
        accountTab.setOnClickListener(new AccountTabClickListener(this));
        phoneTab.setOnClickListener(new PhoneTabClickListener(this));
        switchModeButton.setOnClickListener(new SwitchModeClickListener(this));
        showInviteButton.setOnClickListener(new ShowInviteClickListener(this));
        sendCodeButton.setOnClickListener(new SendCodeClickListener(this));
        loginButton.setOnClickListener(new LoginClickListener(this));

        // 切换号码按钮点击事件
        if (switchSimButton != null) {
            switchSimButton.setOnClickListener(new SwitchSimClickListener(this));
        }

        // 请求应用配置
        String sendUrl = ApiConfig.baseUrl + "/api.php?act=app_auth&app=" + ApiConfig.appId;
        ApiRequest<String> request = new ApiRequest<>(sendUrl);
        request.params("action", "get_config");
        request.execute(new ConfigCallback(this));

        // 读取手机号，无权限时先申请
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_NUMBERS) == PackageManager.PERMISSION_GRANTED) {
            readPhoneNumbers();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.READ_PHONE_NUMBERS
            }, 100);
        }

        // This runs after the permission branch, so the invite row is shown even when
        // readPhoneNumbers later switches the screen to quick mode.
        inviteCode = getIntent().getIntExtra("inv", DEFAULT_INT);
        if (inviteCode > DEFAULT_INT) {
            inviteCodeLayout.setVisibility(View.VISIBLE);
            inviteCodeInput.setText(String.valueOf(inviteCode));
            showInviteButton.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the same account-mode texts and visibilities as the empty branch of updateLoginView,
     * but also highlights the account tab and hides the invite button and invite row.
     */
    public final void switchToAccountMode() {
        // 切换到账号密码登录模式
        mode = 0;
        resetTabStyles();
        accountTab.setBackgroundResource(R.drawable.shape_button_primary);
        accountTab.setTextColor(getResources().getColor(android.R.color.white));
        title.setText("账号登录");
        subtitle.setText("使用账号密码登录");
        tip.setVisibility(View.GONE);
        switchModeButton.setVisibility(View.VISIBLE);
        switchModeButton.setText("没有账号？立即注册");
        loginButton.setText("登录");
        accountInput.setVisibility(View.VISIBLE);
        accountInput.setHint("请输入用户名/手机号");
        passwordInput.setVisibility(View.VISIBLE);
        passwordConfirmInput.setVisibility(View.GONE);
        phoneInputLayout.setVisibility(View.GONE);
        codeInputLayout.setVisibility(View.GONE);
        showInviteButton.setVisibility(View.GONE);
        inviteCodeLayout.setVisibility(View.GONE);
    }

    public final void quickLogin() {
        // Guards the get call below; with an empty list it would throw IndexOutOfBoundsException.
        if (phoneNumbers.isEmpty()) {
            Toast.makeText(PhoneLoginActivity.this, "未检测到手机号", Toast.LENGTH_SHORT).show();
            return;
        }
        // 安全处理手机号格式，兼容 +86 与 86 前缀
        String phoneToLogin = phoneNumbers.get(selectedSimIndex);
        // Numbers from readPhoneNumbers are already stripped, so this is a second pass;
        // "+8613812345678" becomes "13812345678", a 13-character "8613812345678" loses two
        // characters, and an 11-digit number starting with 86 is left as is because of the length
        // check.
        if (phoneToLogin.startsWith("+86")) {
            phoneToLogin = phoneToLogin.substring(3);
        } else if (phoneToLogin.startsWith("86") && phoneToLogin.length() == 13) {
            phoneToLogin = phoneToLogin.substring(2);
        }

        // Disabled before the request is sent; nothing in this method enables it again.
        loginButton.setEnabled(false);

        // The helper call takes the login button with the in-progress label and yields the URL
        // made of baseUrl plus the quick login path.
        String url = StringBuilderHelper.appendAndBuild(
                TextBuilderHelper.setTextAndCreateBuilder(loginButton, "登录中..."),
                ApiConfig.baseUrl, "/extend/api/phone_quick_login.php");
        ApiRequest<String> request = new ApiRequest<>(url);
        request.params("action", "quick_login");
        request.params("phone", phoneToLogin);
        request.params("appid", String.valueOf(ApiConfig.appId));

        String androidId = getAndroidId();
        request.params("markcode", androidId);

        // runOnUiThread posts each task to the main thread, or runs it at once if the callback is
        // already on that thread, so the tasks can touch views.
        request.execute(new ApiCallback<String>() {
            @Override
            public void onSuccess(ApiResponse<String> response) {
                runOnUiThread(new QuickLoginSuccessTask(PhoneLoginActivity.this, response));
            }

            @Override
            public void onError(ApiResponse<String> response) {
                runOnUiThread(new QuickLoginErrorTask(PhoneLoginActivity.this));
            }

            @Override
            public String convertResponse(Response response) throws Throwable {
                // A missing body becomes an empty string, so the tasks never receive null from
                // this conversion.
                return response.body() != null ? response.body().string() : "";
            }
        });
    }

    /**
     * Clears both tab backgrounds and greys both texts; switchToAccountMode then highlights only
     * the account tab.
     */
    public final void resetTabStyles() {
        // 重置标签样式
        accountTab.setBackground(null);
        accountTab.setTextColor(getResources().getColor(R.color.mobile_text_secondary));
        phoneTab.setBackground(null);
        phoneTab.setTextColor(getResources().getColor(R.color.mobile_text_secondary));
    }

    /**
     * Returns the Settings.Secure ANDROID_ID string; both login requests send it as the markcode
     * parameter.
     */
    public final String getAndroidId() {
        return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public final void accountLogin() {
        // 账号登录流程
        String account = EditTextHelper.getText(accountInput);
        String password = EditTextHelper.getText(passwordInput);
        // Account is checked before password, so with both empty only the account toast appears,
        // and no request is sent.
        if (TextUtils.isEmpty(account)) {
            Toast.makeText(this, "请输入账号", Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(password)) {
            Toast.makeText(this, "请输入密码", Toast.LENGTH_SHORT).show();
            return;
        }
        loginButton.setEnabled(false);

        String url = TextBuilderHelper.setTextAndCreateBuilder(loginButton, "登录中...")
                .append(ApiConfig.baseUrl).append("/api.php?act=user_logon&app=").append(ApiConfig.appId)
                .toString();
        ApiRequest<String> request = new ApiRequest<>(url);
        request.params("account", account);
        request.params("password", password);

        String androidId = getAndroidId();
        request.params("markcode", androidId);
        // Integer division turns milliseconds into whole seconds, e.g. 12345 ms gives 12.
        request.params("t", System.currentTimeMillis() / 1000);

        request.execute(new ApiCallback<String>() {
            @Override
            public void onSuccess(ApiResponse<String> response) {
                runOnUiThread(new AccountLoginSuccessTask(PhoneLoginActivity.this, response));
            }

            @Override
            public void onError(ApiResponse<String> response) {
                runOnUiThread(new AccountLoginErrorTask(PhoneLoginActivity.this));
            }

            @Override
            public String convertResponse(Response response) throws Throwable {
                return response.body() != null ? response.body().string() : "";
            }
        });
    }

    /**
     * The typed field wins when it parses to a non-zero int; an empty or non-numeric field gives
     * 0, and 0 falls back to the intent value. Field "7" gives 7; field "abc" with inv 42 gives
     * 42; field empty and no extra gives 0. A typed "0" also falls back.
     */
    public final int getInviteCode() {
        // 获取邀请码
        int id = 0;
        String inviteCodeStr = EditTextHelper.getText(inviteCodeInput);
        if (!TextUtils.isEmpty(inviteCodeStr)) {
            try {
                id = Integer.parseInt(inviteCodeStr);
            } catch (Exception e) {
                id = 0;
            }
        }
        if (id == 0 && inviteCode > 0) {
            id = inviteCode;
        }
        return id;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops any pending ticks so the timer does not keep a reference to the finished activity.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 100) {
            // Only grantResults[0], the READ_PHONE_STATE result in the order requested, decides;
            // an empty array also takes the toast branch.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                readPhoneNumbers();
            } else {
                Toast.makeText(PhoneLoginActivity.this, "未授予权限，无法自动读取手机号", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Clearing first means repeated calls rebuild the list rather than append duplicates.
     */
    public final void readPhoneNumbers() {
        phoneNumbers.clear();
        
        try {

            // 尝试使用 SubscriptionManager 读取各卡号码
            SubscriptionManager subscriptionManager = (SubscriptionManager) getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            // Permission is checked again here because this method is also reached from
            // onRequestPermissionsResult after only the first grant was tested.
            if (subscriptionManager != null && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                List<SubscriptionInfo> subscriptions = subscriptionManager.getActiveSubscriptionInfoList();
                
                if (subscriptions != null && !subscriptions.isEmpty()) {
                    for (SubscriptionInfo subscription : subscriptions) {
                        String phoneNumber = subscription.getNumber();
                        
                        // Strings shorter than 11 characters are skipped before any prefix is
                        // stripped.
                        if (!TextUtils.isEmpty(phoneNumber) && phoneNumber.length() >= 11) {
                            // 规范化为 11 位 CN 号
                            if (phoneNumber.startsWith("+86")) {
                                phoneNumber = phoneNumber.substring(3);
                            } else if (phoneNumber.startsWith("86") && phoneNumber.length() == 13) {
                                phoneNumber = phoneNumber.substring(2);
                            }
                            
                            // Anything not exactly 11 characters after stripping is dropped;
                            // "+85212345678" does not start with "+86", stays at 12 characters,
                            // and is discarded.
                            if (phoneNumber.length() == 11) {
                                phoneNumbers.add(phoneNumber);
                            }
                        }
                    }
                }
            }
            
            // 备选：使用 TelephonyManager 读取本机号码
            if (phoneNumbers.isEmpty()) {
                TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                if (telephonyManager != null && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    String phoneNumber = telephonyManager.getLine1Number();
                    
                    if (!TextUtils.isEmpty(phoneNumber) && phoneNumber.length() >= 11) {
                        // 去掉国家代码前缀 +86 或 86
                        if (phoneNumber.startsWith("+86")) {
                            phoneNumber = phoneNumber.substring(3);
                        } else if (phoneNumber.startsWith("86") && phoneNumber.length() == 13) {
                            phoneNumber = phoneNumber.substring(2);
                        }
                        
                        if (phoneNumber.length() == 11) {
                            phoneNumbers.add(phoneNumber);
                        }
                    }
                }
            }
            
            // 更新登录界面显示
            updateLoginView();
            
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "无法读取手机号，请手动输入", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 保存登录用户信息
     */
    public final void saveLoginUser(String token, JSONObject userObj) {
        try {
            // 构造 ReUserBean 对象
            ReUserBean user = new ReUserBean();
            user.code = 200;
            ReUserBean.MsgDTO msg = new ReUserBean.MsgDTO();
            msg.token = token;
            ReUserBean.MsgDTO.InfoDTO info = new ReUserBean.MsgDTO.InfoDTO();
            
            // 填充用户基本信息
            if (userObj != null) {
                info.id = userObj.optInt("id");
                // Missing keys fall back to the given defaults; optInt("id") without a default
                // returns 0.
                info.name = userObj.optString("name", "用户");
                info.pic = userObj.optString("pic", "");
                info.phone = userObj.optString("phone", "");
                info.email = userObj.optString("email", "");
                info.fen = userObj.optInt("fen", 0);
                info.vip = userObj.optInt("vip", 0);
                info.devices = 1;
                info.i_inv = 0;
                info.money = "0.00";
            }
            
            msg.info = info;
            user.msg = msg;
            
            // 保存登录用户
            UserService.saveUser(user);
            
            // 刷新登录状态
            LoginStateManager.getInstance().refresh();
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An empty or null message is replaced by the fixed text, and the dialog can be cancelled as
     * well as dismissed with the button.
     */
    public final void showBannedDialog(String message) {
        // 账号被禁用时的提示框，无服务端消息时使用默认文案
        new AlertDialog.Builder(this).setTitle("\u26a0\ufe0f 账号已被禁用")
                .setMessage(TextUtils.isEmpty(message) ? "您的账号已被禁止登录，如有疑问请联系客服。" : message)
                .setPositiveButton("我知道了", DismissDialogListener.INSTANCE).setCancelable(true).show();
    }

    /**
     * Chooses the layout from phoneNumbers alone: empty gives account mode 0, anything else gives
     * quick mode 3 with the account and password fields hidden.
     */
    public final void updateLoginView() {
        // 根据是否有手机号更新登录界面
        if (phoneNumbers.isEmpty()) {
            // 无手机号，显示普通账号登录
            if (currentPhoneView != null) {
                currentPhoneView.setVisibility(View.GONE);
            }
            if (switchSimButton != null) {
                switchSimButton.setVisibility(View.GONE);
            }
            
            title.setText("账号登录");
            subtitle.setText("使用账号密码登录");
            tip.setVisibility(View.GONE);
            switchModeButton.setVisibility(View.VISIBLE);
            switchModeButton.setText("没有账号？立即注册");
            loginButton.setText("登录");
            accountInput.setVisibility(View.VISIBLE);
            accountInput.setHint("请输入用户名/手机号");
            passwordInput.setVisibility(View.VISIBLE);
            passwordConfirmInput.setVisibility(View.GONE);
            phoneInputLayout.setVisibility(View.GONE);
            codeInputLayout.setVisibility(View.GONE);
            mode = 0; // 普通登录模式
        } else {
            // 只要有手机号，就显示快速登录界面
            String selectedPhone = phoneNumbers.get(selectedSimIndex);
            
            if (currentPhoneView != null) {
                TextViewHelper.setConcatenatedText("当前号码: ", selectedPhone, currentPhoneView);
                currentPhoneView.setVisibility(View.VISIBLE);
            }
            if (switchSimButton != null) {
                // Switching is offered only with two or more numbers, since there is nothing to
                // switch to with one.
                if (phoneNumbers.size() > 1) {
                    switchSimButton.setVisibility(View.VISIBLE);
                    switchSimButton.setText("切换账号");
                } else {
                    switchSimButton.setVisibility(View.GONE);
                }
            }
            
            title.setText("快速登录");
            subtitle.setText("使用手机号自动登录");
            tip.setVisibility(View.GONE);
            switchModeButton.setVisibility(View.GONE);
            loginButton.setText("登录");
            accountInput.setVisibility(View.GONE);
            passwordInput.setVisibility(View.GONE);
            passwordConfirmInput.setVisibility(View.GONE);
            phoneInputLayout.setVisibility(View.GONE);
            codeInputLayout.setVisibility(View.GONE);
            mode = 3; // 快速登录模式
        }
    }
}
