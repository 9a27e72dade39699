/*
 * Splash screen that starts four background startup tasks and moves on to the main screen 500 ms
 * later, or sooner on a click of the skip text or the D-pad center key. goToMain opens
 * MainTabActivity in portrait and HomeActivity otherwise, and the jumped flag lets only the first
 * caller launch it. Before that it adjusts two stored settings and reads a network interface
 * address from sysfs.
 */
package com.jalrezo.llq.osc.ui.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.base.ApiConfig;
import androidx.base.StartBackgroundTask;
import androidx.base.StartInitTask;
import androidx.base.StartPreloadTask;
import androidx.base.StartPrepareTask;
import androidx.base.StartWarmupTask;

import com.hzllq.app.R;
import com.orhanobut.hawk.Hawk;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;

public class StartActivity extends AppCompatActivity {
    /**
     * Seconds shown by countdownTask; each run decrements it and goToMain forces it to 0.
     */
    public int countdown = 5; // 倒计时秒数
    public boolean skipEnabled = true; // 是否允许跳过
    public boolean finished = false; // 倒计时是否已结束
    public boolean jumped = false; // 是否已经跳转
    public boolean isPortrait = false; // 是否是竖屏模式

    // 倒计时处理器和定时任务
    public final Handler handler = new Handler();
    /**
     * Each run shows the current value, never below 1, then decrements it, calling goToMain once
     * it drops below zero or finished is set and otherwise reposting itself one second later.
     * Example: from 5 it shows 5, 4, 3, 2, 1, 1 over six runs before jumping.
     */
    public final Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            int temp = countdown;
            if(okLayout.getVisibility() == View.GONE) okLayout.setVisibility(View.VISIBLE);
            runOnUiThread(() -> startText.setText((temp < 1? 1 :temp)+""));
            if (--countdown < 0 || finished) {
                // 倒计时结束，跳转到主页面
                goToMain();
            } else {
                // 继续倒计时
                handler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Cancels pending countdown ticks before the jumped check, so even a late call stops them;
     * only the first call starts the next activity and finishes this one.
     */
    public final void goToMain() {
        countdown = 0;
        finished = true;
        handler.removeCallbacks(countdownTask);
        if (jumped) return;
        jumped = true;
        Intent intent;
        if (isPortrait) {
            intent = new Intent(getApplicationContext(), MainTabActivity.class);
        } else {
            intent = new Intent(getApplicationContext(), HomeActivity.class);
        }
        startActivity(intent);
        finish();
    }

    public TextView startText;
    public ImageView splashImage;
    public LinearLayout okLayout;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        
        // 判断屏幕方向
        int orientation = getResources().getConfiguration().orientation;
        // Read once at creation; it decides which main activity goToMain opens.
        isPortrait = (orientation == Configuration.ORIENTATION_PORTRAIT);
        
        // replaceAll removes each occurrence of the text demo from ApiConfig.appId before it is
        // logged.
        if(ApiConfig.appId.contains("demo")) {
            ApiConfig.appId = ApiConfig.appId.replaceAll("demo", "");
        }
        // A stored home_rec of 8, or none at all since 8 is the default, is rewritten to 0.
        if(Hawk.get("home_rec", 8) == 8){
            Hawk.put("home_rec", 0);
        }

        Log.d("StartActivity", "HawkConfig.APP_ID: "+ApiConfig.appId);
        startText = findViewById(R.id.tv_start);
        splashImage = findViewById(R.id.iv_image);
        okLayout= findViewById(R.id.ll_ok_tiao);
        String wifiInfoNew = "";//获取mac地址
        // Reads the eth0 address file whole; any IOException sets the result to null, which
        // triggers the wlan0 fallback below.
        try {
            String fileAddress = "/sys/class/net/eth0/address"; //定义文件地址
            StringBuffer str = null;//定义字符串用于获取文件行作为字符
            BufferedReader buf = null;  //定义缓冲字符串
            str = new StringBuffer(100);   //定义字符串容量为100
            buf = new BufferedReader(new FileReader(fileAddress));  //创建缓冲字符串输入流
            char[] temp = new char[1024]; //定义字符临时变量
            int i = -1;     //定义int用以检测循环
            while ((i = buf.read(temp)) != -1) {  //在文件行中读取字符串存储在temp中
                str.append(String.valueOf(temp, 0, i)); //将字符临时变量中的字符以字符串行式添加到已定义的字符串对象中
            }
            buf.close();           //关闭缓冲字符串

            wifiInfoNew = str.toString().trim();  //去除开头空格及尾部空格

        } catch (IOException e) {
            e.printStackTrace();
            wifiInfoNew = null;
        }
        if (wifiInfoNew == null) {
            try {
                //以终端命令形式"cat /sys/class/net/wlan0/address"读取第一行输出

                String cmd = "cat /sys/class/net/wlan0/address ";
                // Runs cat as a separate process and keeps only its first output line, trimmed;
                // with no output the value stays null.
                Process process = Runtime.getRuntime().exec(cmd);

                InputStreamReader ir = new InputStreamReader(process.getInputStream()); //输入流读取cmd
                LineNumberReader input = new LineNumberReader(ir);

                String line = input.readLine();
                if (line != null) {   //line不为null进行trim()方法
                    wifiInfoNew = line.trim();
                }
                input.close();//关闭字符流
                process.destroy();

            } catch (IOException ex) {
                wifiInfoNew = null; //返回错误跳出方法
                ex.printStackTrace();//打印该类详情
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O || wifiInfoNew == null || wifiInfoNew.contains("00:00")) {
            Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        }

        // 点击直接进入主页
        findViewById(R.id.tv_TTime).setOnClickListener(v -> goToMain());
        // Each startup task runs on its own thread and is handed this activity; none are joined,
        // so goToMain does not wait for them.
        new Thread(new StartInitTask(this)).start();
        new Thread(new StartPreloadTask(this)).start();
        new Thread(new StartPrepareTask(this)).start();
        new Thread(new StartWarmupTask(this)).start();
        // Leaves the splash 500 ms after creation; jumped keeps this from launching twice if a
        // click already did.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                goToMain();
            }
        }, 500);
    }

    /**
     * Starts a new thread running StartBackgroundTask with the given act and token on every call.
     */
    public void runInBackground(String act, String token) {
        new Thread(new StartBackgroundTask(this, act, token)).start();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // D-pad center skips the splash; the event still goes on to the default handler.
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            goToMain();
        }
        return super.onKeyDown(keyCode, event);
    }
}
