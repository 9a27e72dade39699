/*
 * Shows an about screen that fills in the version from the package manager and the logo, app name,
 * description and group text from the init bean. A long press on the logo is handed to a listener
 * that gets this activity. On each resume, the activity first installs an APK path left in
 * UpdateDownloadDialog's static pendingApk. It then resumes a pending download stored in
 * pendingUrl and pendingFileName once the install-source permission allows it.
 */
package com.jalrezo.llq.osc.ui.activity;

import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.base.ba;
import androidx.base.ApiUtils;
import androidx.base.UserService;
import androidx.base.ForceUpdateLongClickListener;
import androidx.base.UpdateDownloadDialog;

import com.bumptech.glide.Glide;
import com.hzllq.app.R;
import com.jalrezo.llq.osc.beanry.InitBean;

import java.io.File;

public class MobileAboutActivity extends AppCompatActivity {
    public ImageView logoView;
    public TextView appNameView;
    public TextView versionView;
    public TextView descriptionView;
    public TextView qqGroupView;
    
    // 强制更新：待授权的下载任务
    public String pendingFileName;
    /**
     * A resume happens only when both fields are non-null, and both are cleared on the next resume
     * whatever the outcome.
     */
    public String pendingUrl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_my_women);

        findViewById(R.id.ivBack).setOnClickListener(new ba(this));

        // 初始化控件
        logoView = findViewById(R.id.ivLogo);
        appNameView = findViewById(R.id.tvAppName);
        versionView = findViewById(R.id.tvVersion);
        descriptionView = findViewById(R.id.tvDescription);
        qqGroupView = findViewById(R.id.tvQQGroup);
        TextView websiteView = findViewById(R.id.tvWebsite);
        TextView emailView = findViewById(R.id.tvEmail);

        logoView.setOnLongClickListener(new ForceUpdateLongClickListener(this));

        // 获取版本信息
        try {
            // Any failure to read the package info falls back to the fixed "1.0.0" label.
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            String versionName = pi.versionName;
            versionView.setText("版本 " + versionName);
        } catch (Exception e) {
            versionView.setText("版本 1.0.0");
        }

        // 从InitBean获取应用信息
        InitBean initBean = UserService.getInitBean("");
        // A null bean or a null msg skips every field below, so the layout's own texts stay.
        if (initBean != null && initBean.msg != null) {
            // 设置Logo
            if (ApiUtils.isNotEmpty(initBean.msg.uiLogo)) {
                Glide.with(this)
                        .load(initBean.msg.uiLogo)
                        .into(logoView);
            }

            // 设置应用名称和关于信息
            if (ApiUtils.isNotEmpty(initBean.msg.appAbout)) {
                // appAbout可包含应用名称和描述，用|分隔
                if (initBean.msg.appAbout.contains("|")) {
                    // The pipe is escaped because split takes a regex. "Name|Desc" gives name
                    // "Name" and description "Desc". "Name|" drops the trailing empty part,
                    // leaving one element, so the description is unchanged. "|Desc" sets the name
                    // to an empty string.
                    String[] parts = initBean.msg.appAbout.split("\\|");
                    appNameView.setText(parts[0]);
                    if (parts.length > 1) {
                        descriptionView.setText(parts[1]);
                    }
                } else {
                    // Without a separator the whole text becomes the description and the app name
                    // is left as laid out.
                    descriptionView.setText(initBean.msg.appAbout);
                }
            }

            // 设置QQ群信息
            if (ApiUtils.isNotEmpty(initBean.msg.uiGroup)) {
                qqGroupView.setText(initBean.msg.uiGroup);
            }
        }
    }

    /**
     * 强制启动下载更新
     */
    public final void startForceUpdate(String url, String fileName) {
        try {
            // Errors from building or showing the dialog are caught and reported in a toast with
            // the exception message.
            UpdateDownloadDialog tsDialog = new UpdateDownloadDialog(this, url, fileName);
            tsDialog.show();
            Toast.makeText(this, "已触发强制更新下载", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(this, "启动下载失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        
        // 有待安装的文件且已获安装权限时触发安装
        if (UpdateDownloadDialog.pendingApk != null && (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || getPackageManager().canRequestPackageInstalls())) {
            String path = UpdateDownloadDialog.pendingApk;
            UpdateDownloadDialog.pendingApk = null;
            File apkFile = new File(path);
            if (apkFile.exists()) {
                UpdateDownloadDialog.install(this, apkFile);
            } else {
                Toast.makeText(this, "安装文件不存在", Toast.LENGTH_SHORT).show();
            }
        }
        
        // 处理强制更新：检查权限并继续下载
        if (pendingFileName != null && pendingUrl != null) {
            // If permission is still denied after returning, the task is dropped rather than kept
            // for a later resume.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !getPackageManager().canRequestPackageInstalls()) {
                // 仍然未授权
                pendingFileName = null;
                pendingUrl = null;
                Toast.makeText(this, "未授权安装权限，无法更新", Toast.LENGTH_SHORT).show();
            } else {
                // The fields are copied and cleared before the call, so a later resume cannot
                // start the same download again.
                String fileName = pendingFileName;
                String downloadUrl = pendingUrl;
                pendingFileName = null;
                pendingUrl = null;
                startForceUpdate(downloadUrl, fileName);
            }
        }
    }
}
