/*
 * Drives a settings screen. onCreate binds every row by view id, fills the version label, cache
 * size and both switch drawables, and shows the profile card and logout row only when UserService
 * holds a user with a non-empty token. For such a user it fills name, avatar, masked phone, email
 * and signature from that cached user, then calls loadUserInfo to ask the server for fresh data.
 * All row clicks go through onClick, which for account rows re-reads the cached user and then
 * opens an editor dialog, the image picker or a bind screen, or shows a login toast. Bind screens
 * report back through onActivityResult, which redraws phone and email and reloads from the server.
 */
package com.jalrezo.llq.osc.ui.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.base.AccountResultCallback;
import androidx.base.AvatarPickCallback;
import androidx.base.BackClickListener;
import androidx.base.ClearCacheConfirmListener;
import androidx.base.LogoutConfirmListener;
import androidx.base.NicknameConfirmListener;
import androidx.base.PasswordConfirmListener;
import androidx.base.SignatureConfirmListener;
import androidx.base.UpdateCheckRunnable;
import androidx.base.UserInfoUpdateTask;
import androidx.base.ApiConfig;
import androidx.base.ApiUtils;
import androidx.base.UserService;
import androidx.base.ApiCallback;
import androidx.base.SignHelper;
import androidx.base.ApiRequest;
import androidx.base.ApiResponse;

import com.bumptech.glide.Glide;
import com.hzllq.app.R;
import com.jalrezo.llq.osc.beanry.ReUserBean;
import com.orhanobut.hawk.Hawk;

import java.io.File;

/**
 * Settings screen. The user comes from UserService, the dark-mode and notification toggles persist
 * in Hawk under "dark_mode" and "notify_enabled", and every row is handled by the single onClick.
 */
public class MobileSettingActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * In-memory copy of the stored dark-mode flag. onCreate overwrites it from Hawk, and each
     * toggle in onClick flips it and writes it back, so the field and the stored value stay equal.
     */
    public boolean darkModeEnabled = false;
    /**
     * Starts true to match the Hawk default read in onCreate, so notifications count as on until
     * the user turns them off once.
     */
    public boolean notifyEnabled = true;

    // 个人信息卡片
    public View profileCard;
    /**
     * avatarImage shows a loaded picture, while avatarIcon and avatarBackground form the
     * placeholder. onCreate makes exactly one of these two states visible, so a change to one side
     * must also change the other.
     */
    public ImageView avatarImage;
    public ImageView avatarIcon;
    public View avatarBackground;
    public TextView nameText;

    // 账户安全
    public View uploadAvatarItem;
    public View editSignatureItem;
    public View changePasswordItem;
    public View bindPhoneItem;
    public View bindEmailItem;

    // 账户安全显示
    public ImageView avatarPreview;
    public TextView signatureText;
    public TextView phoneText;
    public TextView emailText;

    // 通用设置
    public View darkModeItem;
    public View notifyItem;
    public View clearCacheItem;
    public View darkModeSwitch;
    public View notifySwitch;
    public TextView cacheSizeText;

    // 关于
    public View aboutItem;
    public View agreementItem;
    public View privacyItem;
    public View checkUpdateItem;
    public TextView versionText;

    // 退出登录
    public View logoutItem;

    // 用于选择头像的 Launcher
    public ActivityResultLauncher<String> avatarPickerLauncher;
    public ActivityResultLauncher<Intent> activityResultLauncher;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_gerenshezhi);

        // 初始化头像选择 Launcher
        avatarPickerLauncher = registerForActivityResult(
                new ActivityResultContracts.GetContent(),
                new AvatarPickCallback(this));

        // Both launchers are registered here in onCreate because the Activity Result API rejects
        // registration once the activity has reached STARTED. Each callback receives the activity
        // so it can act on this screen.
        activityResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new AccountResultCallback(this));

        // Every view lookup below may return null if the layout lacks that id, which is why each
        // later use of these fields is null-checked.
        findViewById(R.id.ivBack).setOnClickListener(new BackClickListener(this));

        profileCard = findViewById(R.id.profileCard);
        avatarImage = findViewById(R.id.settingsAvatar);
        avatarIcon = findViewById(R.id.settingsAvatarIcon);
        avatarBackground = findViewById(R.id.settingsAvatarBg);
        nameText = findViewById(R.id.settingsName);

        // 账户安全
        uploadAvatarItem = findViewById(R.id.menuUploadAvatar);
        editSignatureItem = findViewById(R.id.menuEditSignature);
        changePasswordItem = findViewById(R.id.menuChangePassword);
        bindPhoneItem = findViewById(R.id.menuBindPhone);
        bindEmailItem = findViewById(R.id.menuBindEmail);

        // 账户安全显示
        avatarPreview = findViewById(R.id.avatarPreview);
        signatureText = findViewById(R.id.signatureText);
        phoneText = findViewById(R.id.phoneText);
        emailText = findViewById(R.id.emailText);

        darkModeItem = findViewById(R.id.menuDarkMode);
        notifyItem = findViewById(R.id.menuNotify);
        clearCacheItem = findViewById(R.id.menuClearCache);
        darkModeSwitch = findViewById(R.id.darkModeSwitch);
        notifySwitch = findViewById(R.id.notifySwitch);
        cacheSizeText = findViewById(R.id.cacheSize);

        aboutItem = findViewById(R.id.menuAbout);
        agreementItem = findViewById(R.id.menuAgreement);
        privacyItem = findViewById(R.id.menuPrivacy);
        checkUpdateItem = findViewById(R.id.menuCheckUpdate);
        versionText = findViewById(R.id.versionText);

        logoutItem = findViewById(R.id.logoutSection);

        // 初始化版本号
        try {
            // Any exception from the package lookup is caught, and the label then gets a fixed
            // fallback text instead of crashing the screen.
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String versionName = packageInfo.versionName;
            if (versionText != null) {
                versionText.setText("v" + versionName);
            }
        } catch (Exception e) {
            if (versionText != null) {
                versionText.setText("v1.0.0");
            }
        }

        // 初始化缓存大小
        updateCacheSize();

        // This only restores the switch drawable from the stored flag. Night mode itself is
        // applied by App at start and when the item is toggled in onClick.
        darkModeEnabled = Hawk.get("dark_mode", false);
        if (darkModeSwitch != null) {
            darkModeSwitch.setBackgroundResource(darkModeEnabled ? R.drawable.shape_switch_on : R.drawable.shape_switch_off);
        }

        // Like the dark-mode flag, this value only drives the switch drawable here; its Hawk
        // default of true matches the field's initial value.
        notifyEnabled = Hawk.get("notify_enabled", true);
        if (notifySwitch != null) {
            notifySwitch.setBackgroundResource(notifyEnabled ? R.drawable.shape_switch_on : R.drawable.shape_switch_off);
        }

        // 设置点击监听
        if (profileCard != null) profileCard.setOnClickListener(this);
        // Every row shares this activity as its listener, and onClick tells them apart by view id.
        // A new row needs both a registration here and a branch there.
        if (uploadAvatarItem != null) uploadAvatarItem.setOnClickListener(this);
        if (editSignatureItem != null) editSignatureItem.setOnClickListener(this);
        if (changePasswordItem != null) changePasswordItem.setOnClickListener(this);
        if (bindPhoneItem != null) bindPhoneItem.setOnClickListener(this);
        if (bindEmailItem != null) bindEmailItem.setOnClickListener(this);
        if (darkModeItem != null) darkModeItem.setOnClickListener(this);
        if (notifyItem != null) notifyItem.setOnClickListener(this);
        if (clearCacheItem != null) clearCacheItem.setOnClickListener(this);
        if (aboutItem != null) aboutItem.setOnClickListener(this);
        if (agreementItem != null) agreementItem.setOnClickListener(this);
        if (privacyItem != null) privacyItem.setOnClickListener(this);
        if (checkUpdateItem != null) checkUpdateItem.setOnClickListener(this);
        if (logoutItem != null) logoutItem.setOnClickListener(this);

        // 检查登录状态
        ReUserBean userBean = UserService.getUser("");
        // Logged in means a cached user whose msg.token is non-empty. Each account row in onClick
        // repeats this same test before acting.
        boolean isLoggedIn = userBean != null && ApiUtils.isNotEmpty(userBean.msg.token);

        // The cached user is painted at once and loadUserInfo refreshes it afterwards, so the
        // screen shows cached values until the response is handled.
        if (isLoggedIn) {
            if (profileCard != null) profileCard.setVisibility(View.VISIBLE);
            if (logoutItem != null) logoutItem.setVisibility(View.VISIBLE);

            // A null name leaves whatever text the layout already has in place.
            if (nameText != null && userBean.msg.info != null && userBean.msg.info.name != null) {
                nameText.setText(userBean.msg.info.name);
            }

            if (userBean.msg.info != null && !TextUtils.isEmpty(userBean.msg.info.pic)) {
                String picUrl = userBean.msg.info.pic;
                // Relative paths are joined to ApiConfig.baseUrl, e.g. "/upload/a.jpg" becomes
                // baseUrl + "/upload/a.jpg". Anything starting with "http", including "https", is
                // used as it is.
                if (!picUrl.startsWith("http")) {
                    picUrl = ApiConfig.baseUrl + picUrl;
                }

                // The same URL is loaded into both the card avatar and the preview, each
                // circle-cropped. The placeholder icon and its background are hidden so they do
                // not show around the picture.
                if (avatarImage != null) {
                    avatarImage.setVisibility(View.VISIBLE);
                    Glide.with(this).load(picUrl).circleCrop().into(avatarImage);
                }
                if (avatarIcon != null) avatarIcon.setVisibility(View.GONE);
                if (avatarBackground != null) avatarBackground.setVisibility(View.GONE);

                if (avatarPreview != null) {
                    avatarPreview.setVisibility(View.VISIBLE);
                    Glide.with(this).load(picUrl).circleCrop().into(avatarPreview);
                }
            } else {
                // No picture means the placeholder pair is shown and the preview is hidden
                // entirely.
                if (avatarImage != null) avatarImage.setVisibility(View.GONE);
                if (avatarIcon != null) avatarIcon.setVisibility(View.VISIBLE);
                if (avatarBackground != null) avatarBackground.setVisibility(View.VISIBLE);

                if (avatarPreview != null) avatarPreview.setVisibility(View.GONE);
            }

            // A present phone is masked by maskPhone. A missing phone, or missing info, shows the
            // not-bound label instead.
            if (phoneText != null && userBean.msg.info != null && !TextUtils.isEmpty(userBean.msg.info.phone)) {
                phoneText.setText(maskPhone(userBean.msg.info.phone));
            } else {
                if (phoneText != null) phoneText.setText("未绑定");
            }

            if (emailText != null && userBean.msg.info != null && !TextUtils.isEmpty(userBean.msg.info.email)) {
                emailText.setText(userBean.msg.info.email);
            } else {
                if (emailText != null) emailText.setText("未绑定");
            }

            // The signature follows the same pattern, with a not-set label as its fallback.
            if (signatureText != null && userBean.msg.info != null && !TextUtils.isEmpty(userBean.msg.info.sign)) {
                signatureText.setText(userBean.msg.info.sign);
            } else {
                if (signatureText != null) signatureText.setText("未设置");
            }
            loadUserInfo();
        } else {
            // Logged out hides only the card and the logout row. The account rows stay visible,
            // and onClick answers them with a login toast.
            if (profileCard != null) profileCard.setVisibility(View.GONE);
            if (logoutItem != null) logoutItem.setVisibility(View.GONE);
        }
    }

    /**
     * Adds up the internal and the external cache directories and formats the total with 1024 as
     * the step. For example, 1023 gives "1023B", 1536 gives "1.5KB" and 3145728 gives "3.0MB".
     * String.format uses the default locale, so the decimal separator can differ between devices.
     */
    public final void updateCacheSize() {
        long size = 0;
        try {
            // If an exception interrupts the sum, the catch keeps whatever was already added, so
            // the label can show only the internal part.
            if (getCacheDir() != null) size += calculateSize(getCacheDir());
            if (getExternalCacheDir() != null) size += calculateSize(getExternalCacheDir());
        } catch (Exception e) {
            e.printStackTrace();
        }

        String sizeStr;
        if (size < 1024) {
            sizeStr = size + "B";
        } else if (size < 1024 * 1024) {
            sizeStr = String.format("%.1fKB", (double) size / 1024);
        } else {
            sizeStr = String.format("%.1fMB", (double) size / 1024 / 1024);
        }
        if (cacheSizeText != null) cacheSizeText.setText(sizeStr);
    }

    /**
     * Deletes depth-first, because File.delete fails on a non-empty directory. A plain file goes
     * straight to the final delete, and null returns false. The first child that fails stops the
     * walk and returns false, leaving later children and the directory itself in place.
     */
    public final boolean deleteDirectory(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            if (children != null) {
                for (String child : children) {
                    boolean success = deleteDirectory(new File(dir, child));
                    if (!success) return false;
                }
            }
        }
        return dir != null && dir.delete();
    }

    /**
     * Sums file lengths under a directory recursively. A plain file passed in directly counts as
     * 0, and a directory whose listing fails (null) adds nothing.
     */
    public final long calculateSize(File file) {
        long size = 0;
        if (file != null && file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File f : files) {
                    if (f.isFile()) size += f.length();
                    else if (f.isDirectory()) size += calculateSize(f);
                }
            }
        }
        return size;
    }

    /**
     * Returns early without a request when there is no cached user, no msg, or an empty token.
     * Otherwise it sends the token, a timestamp and a sign to the user_info endpoint. A failed
     * request changes nothing, so the screen keeps the cached values painted in onCreate.
     */
    public final void loadUserInfo() {
        ReUserBean userBean = UserService.getUser("");
        if (userBean == null || userBean.msg == null || !ApiUtils.isNotEmpty(userBean.msg.token)) return;

        String token = userBean.msg.token;
        // t is in Unix seconds; for example, 1700000000123 ms becomes 1700000000 after integer
        // division.
        ApiRequest<String> request = new ApiRequest<String>(ApiUtils.buildUrl("user_info"))
                .params("token", token)
                .params("t", System.currentTimeMillis() / 1000)
                .params("sign", SignHelper.sign("token=", token));

        request.execute(new ApiCallback<String>() {
            @Override
            public void onSuccess(ApiResponse<String> response) {
                // The response is handed to UserInfoUpdateTask through runOnUiThread, so its view
                // updates run on the main thread whichever thread delivers the callback.
                runOnUiThread(new UserInfoUpdateTask(MobileSettingActivity.this, response));
            }

            @Override
            public String convertResponse(okhttp3.Response response) throws Exception {
                // OkHttp lets a body be read as a string only once. A missing body yields an empty
                // string rather than null.
                return response.body() != null ? response.body().string() : "";
            }

            @Override
            public void onError(ApiResponse<String> response) {
            }
        });
    }

    /**
     * Keeps the first 3 and last 4 characters around a fixed four-star middle, whatever the
     * length. For example, "13812345678" becomes "138****5678" and "1234567" becomes
     * "123****4567". Null or any string shorter than 7 is returned unchanged.
     */
    public final String maskPhone(String phone) {
        if (phone == null || phone.length() < 7) return phone;
        return phone.substring(0, 3) + "****" + phone.substring(phone.length() - 4);
    }

    /**
     * Only RESULT_OK is handled. The request code is not checked, so results from both bind
     * screens, 1001 and 1002, take this same path.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            ReUserBean userBean = UserService.getUser("");
            // Phone and email are redrawn from the cached user first. loadUserInfo then runs even
            // when info was null, to refresh from the server.
            if (userBean != null && userBean.msg != null) {
                if (userBean.msg.info != null) {
                    if (phoneText != null) {
                        String phone = userBean.msg.info.phone;
                        phoneText.setText(!TextUtils.isEmpty(phone) ? maskPhone(phone) : "未绑定");
                    }
                    if (emailText != null) {
                        String email = userBean.msg.info.email;
                        emailText.setText(!TextUtils.isEmpty(email) ? email : "未绑定");
                    }
                }
            }
            loadUserInfo();
        }
    }

    /**
     * Branches on the clicked view's id. The account branches each re-read the cached user at
     * click time instead of using the one from onCreate, so a later login or logout is respected.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.profileCard) {
            ReUserBean userBean = UserService.getUser("");
            if (userBean != null && ApiUtils.isNotEmpty(userBean.msg.token)) {
                // The three editor dialogs are built the same way: no title, a transparent window
                // background so the layout's own shape shows, and a width of 85% of the screen.
                // For example, a 1080 px wide display gives a 918 px dialog.
                Dialog dialog = new Dialog(this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_edit_nickname);
                dialog.setCancelable(true);

                Window window = dialog.getWindow();
                if (window != null) {
                    window.setBackgroundDrawableResource(android.R.color.transparent);
                    WindowManager.LayoutParams params = window.getAttributes();
                    DisplayMetrics dm = getResources().getDisplayMetrics();
                    params.width = (int) (dm.widthPixels * 0.85);
                    window.setAttributes(params);
                }

                EditText etNickname = dialog.findViewById(R.id.etNickname);
                TextView tvHint = dialog.findViewById(R.id.tvHint);
                TextView btnCancel = dialog.findViewById(R.id.btnCancel);
                TextView btnConfirm = dialog.findViewById(R.id.btnConfirm);

                // Prefills the current name and puts the caret at its end, so typing appends to
                // the name.
                if (userBean.msg.info != null && userBean.msg.info.name != null) {
                    etNickname.setText(userBean.msg.info.name);
                    etNickname.setSelection(etNickname.getText().length());
                }

                btnCancel.setOnClickListener(v1 -> dialog.dismiss());
                // Confirm handling belongs to NicknameConfirmListener, which receives the field,
                // the cached user and the dialog.
                btnConfirm.setOnClickListener(new NicknameConfirmListener(this, etNickname, userBean, dialog, null));

                dialog.show();
            } else {
                Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
            }
        } else if (id == R.id.menuUploadAvatar) {
            ReUserBean userBean = UserService.getUser("");
            if (userBean != null && ApiUtils.isNotEmpty(userBean.msg.token)) {
                // The picker is limited to image MIME types, and its result goes to the
                // AvatarPickCallback registered in onCreate.
                avatarPickerLauncher.launch("image/*");
            } else {
                Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
            }
        } else if (id == R.id.menuEditSignature) {
            ReUserBean userBean = UserService.getUser("");
            if (userBean != null && ApiUtils.isNotEmpty(userBean.msg.token)) {
                Dialog dialog = new Dialog(this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_edit_signature);
                dialog.setCancelable(true);

                Window window = dialog.getWindow();
                if (window != null) {
                    window.setBackgroundDrawableResource(android.R.color.transparent);
                    WindowManager.LayoutParams params = window.getAttributes();
                    DisplayMetrics dm = getResources().getDisplayMetrics();
                    params.width = (int) (dm.widthPixels * 0.85);
                    window.setAttributes(params);
                }

                EditText etSignature = dialog.findViewById(R.id.etSignature);
                TextView tvCharCount = dialog.findViewById(R.id.tvCharCount);
                TextView btnCancel = dialog.findViewById(R.id.btnCancel);
                TextView btnConfirm = dialog.findViewById(R.id.btnConfirm);

                if (userBean.msg.info != null && userBean.msg.info.sign != null) {
                    etSignature.setText(userBean.msg.info.sign);
                    etSignature.setSelection(etSignature.getText().length());
                    // The counter shows the current length over 50; for example, a 12-character
                    // signature shows "12/50". With no stored signature the counter keeps the
                    // layout's text until the first edit.
                    tvCharCount.setText(userBean.msg.info.sign.length() + "/50");
                }

                etSignature.addTextChangedListener(new android.text.TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Updates on every edit, so the count tracks typing and pasting alike.
                        tvCharCount.setText(s.length() + "/50");
                    }

                    @Override
                    public void afterTextChanged(android.text.Editable s) {}
                });

                btnCancel.setOnClickListener(v1 -> dialog.dismiss());
                btnConfirm.setOnClickListener(new SignatureConfirmListener(this, etSignature, userBean, dialog));

                dialog.show();
            } else {
                Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
            }
        } else if (id == R.id.menuChangePassword) {
            ReUserBean userBean = UserService.getUser("");
            if (userBean != null && ApiUtils.isNotEmpty(userBean.msg.token)) {
                Dialog dialog = new Dialog(this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_change_password);
                dialog.setCancelable(true);

                Window window = dialog.getWindow();
                if (window != null) {
                    window.setBackgroundDrawableResource(android.R.color.transparent);
                    WindowManager.LayoutParams params = window.getAttributes();
                    DisplayMetrics dm = getResources().getDisplayMetrics();
                    params.width = (int) (dm.widthPixels * 0.85);
                    window.setAttributes(params);
                }

                // 获取视图引用
                View oldPasswordContainer = dialog.findViewById(R.id.oldPasswordContainer);
                EditText etOldPassword = dialog.findViewById(R.id.etOldPassword);
                EditText etNewPassword = dialog.findViewById(R.id.etNewPassword);
                EditText etConfirmPassword = dialog.findViewById(R.id.etConfirmPassword);
                TextView btnCancel = dialog.findViewById(R.id.btnCancel);
                TextView btnConfirm = dialog.findViewById(R.id.btnConfirm);
                
                // 检查 is_default_pass，如果为 1 则预填默认密码并隐藏旧密码输入框
                boolean isDefaultPass = userBean.msg.info != null && 
                                        userBean.msg.info.isDefaultPass != null && 
                                        userBean.msg.info.isDefaultPass == 1;
                
                // Fills the old-password field with a fixed value and hides its container, so
                // PasswordConfirmListener still reads an old password the user never types.
                if (isDefaultPass) {
                    etOldPassword.setText("123456");
                    oldPasswordContainer.setVisibility(View.GONE);
                }

                btnCancel.setOnClickListener(v1 -> dialog.dismiss());
                btnConfirm.setOnClickListener(new PasswordConfirmListener(this, etOldPassword, etNewPassword, etConfirmPassword, userBean, dialog));

                dialog.show();
            } else {
                Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
            }
        } else if (id == R.id.menuBindPhone) {
            ReUserBean userBean = UserService.getUser("");
            if (userBean != null && ApiUtils.isNotEmpty(userBean.msg.token)) {
                Intent intent = new Intent(this, BindPhoneActivity.class);
                // The request codes 1001 and 1002 are not told apart in onActivityResult; both
                // lead to the same refresh.
                startActivityForResult(intent, 1001);
            } else {
                Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
            }
        } else if (id == R.id.menuBindEmail) {
            ReUserBean userBean = UserService.getUser("");
            if (userBean != null && ApiUtils.isNotEmpty(userBean.msg.token)) {
                Intent intent = new Intent(this, BindEmailActivity.class);
                startActivityForResult(intent, 1002);
            } else {
                Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
            }
        } else if (id == R.id.menuDarkMode) {
            // Flips the flag, persists it, updates the switch and then applies the night mode.
            // AppCompat applies a changed default mode to running activities, so this screen may
            // be recreated and read the flag again in onCreate.
            darkModeEnabled = !darkModeEnabled;
            Hawk.put("dark_mode", darkModeEnabled);
            if (darkModeSwitch != null) darkModeSwitch.setBackgroundResource(darkModeEnabled ? R.drawable.shape_switch_on : R.drawable.shape_switch_off);
            if (darkModeEnabled) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            } else {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            }
            Toast.makeText(this, "深色模式已" + (darkModeEnabled ? "开启" : "关闭"), Toast.LENGTH_SHORT).show();
        } else if (id == R.id.menuNotify) {
            // Here the notification flag is only stored and drawn; no other action follows in this
            // class.
            notifyEnabled = !notifyEnabled;
            Hawk.put("notify_enabled", notifyEnabled);
            if (notifySwitch != null) notifySwitch.setBackgroundResource(notifyEnabled ? R.drawable.shape_switch_on : R.drawable.shape_switch_off);
            Toast.makeText(this, "消息通知已" + (notifyEnabled ? "开启" : "关闭"), Toast.LENGTH_SHORT).show();
        } else if (id == R.id.menuClearCache) {
            // Cache clearing waits for confirmation. ClearCacheConfirmListener handles the
            // positive button, and the null negative listener just dismisses the dialog.
            new AlertDialog.Builder(this)
                    .setTitle("清除缓存")
                    .setMessage("确定要清除缓存吗？")
                    .setPositiveButton("确定", new ClearCacheConfirmListener(this))
                    .setNegativeButton("取消", null)
                    .show();
        } else if (id == R.id.menuAbout) {
            Intent intent = new Intent(this, MobileAboutActivity.class);
            startActivity(intent);
        } else if (id == R.id.menuAgreement) {
            // Both document rows open the same screen and are told apart by the extras: type 1
            // with the agreement title, type 2 with the privacy title.
            Intent intent = new Intent(this, WebContentActivity.class);
            intent.putExtra("title", "用户协议");
            intent.putExtra("type", 1);
            startActivity(intent);
        } else if (id == R.id.menuPrivacy) {
            Intent intent = new Intent(this, WebContentActivity.class);
            intent.putExtra("title", "隐私政策");
            intent.putExtra("type", 2);
            startActivity(intent);
        } else if (id == R.id.menuCheckUpdate) {
            Toast.makeText(this, "检查更新中...", Toast.LENGTH_SHORT).show();
            // The toast shows first, then UpdateCheckRunnable runs after 1000 ms. The no-argument
            // Handler binds to the current thread's looper, which is the main one because clicks
            // arrive on the main thread.
            new Handler().postDelayed(new UpdateCheckRunnable(this), 1000);
        } else if (id == R.id.logoutSection) {
            // Logout also waits for confirmation, and LogoutConfirmListener receives the activity
            // for whatever follows.
            new AlertDialog.Builder(this)
                    .setTitle("提示")
                    .setMessage("确定要退出登录吗？")
                    .setPositiveButton("确定", new LogoutConfirmListener(this))
                    .setNegativeButton("取消", null)
                    .show();
        }
    }
}
