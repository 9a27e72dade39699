/*
 * Rotates a screensaver through the entries of the stored config's msg.exten list, showing each
 * entry's image and name in turn. rotateTask runs on the shared handler, reposts itself every 8
 * seconds and wraps currentIndex back to 0 after the last entry. onResume reloads the config and
 * starts the chain. onPause and onDestroy clear the handler so the chain stops. An entry whose
 * name contains "广告" shows that name and hides the go prompt. For any other entry, a click on
 * lv_go or the D-pad center key opens SearchActivity with the current name as its title.
 */
package com.jalrezo.llq.osc.ui.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.base.ApiUtils;
import androidx.base.UserService;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import com.hzllq.app.R;
import com.jalrezo.llq.osc.base.BaseActivity;
import com.jalrezo.llq.osc.beanry.InitBean;

public class ScreensaverActivity extends BaseActivity {

    public LinearLayout goLayout;
    public InitBean initData;
    public TextView adNameView;

    public ImageView screensaverImage;
    public String currentName;
    public static final int defaultIndex = 0;

    /**
     * currentIndex is not reset in onResume, so rotation continues from the last shown entry.
     */
    public int currentIndex = defaultIndex;
    public final Handler handler = new Handler();
    public final Runnable rotateTask = new Runnable() {
        @SuppressLint({"DefaultLocale", "SetTextI18n"})
        @Override
        public void run() {
            // The index advances before anything is shown, so the first run after start shows
            // index 1 when there are several entries. With 3 entries the order is 1, 2, 0, 1. With
            // one entry, 0 < 0 fails and it stays 0. If a reload shrinks the list below
            // currentIndex, the else branch resets it to 0.
            if (currentIndex < initData.msg.exten.size() - 1) {
                currentIndex++;
            } else {
                currentIndex = defaultIndex;
            }

            final int index = currentIndex;
            // An entry that fails either ApiUtils.isNotEmpty check is skipped, but it still uses up an 8-second
            // slot because the reschedule below runs anyway.
            if ( ApiUtils.isNotEmpty(initData.msg.exten.get(index).name)
                    && ApiUtils.isNotEmpty(initData.msg.exten.get(index).data)) {

                currentName = initData.msg.exten.get(index).name;
                // Names containing "广告" show the name itself and hide goLayout, while other names
                // show the prompt text. goToSearch checks the same condition.
                if(currentName.contains("广告")){
                    adNameView.setText(currentName);
                    goLayout.setVisibility(View.GONE);
                }else{
                    adNameView.setText("按");
                    goLayout.setVisibility(View.VISIBLE);
                }
                Glide.with(mContext)
                        .load(initData.msg.exten.get(index).data)
                        .centerCrop()
                        .override(0, 0)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .skipMemoryCache(false)
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .priority(Priority.HIGH)
                        .into(screensaverImage);
            }

            // This sits outside the if, so the chain keeps going until a
            // removeCallbacksAndMessages call stops it.
            handler.postDelayed(this, 8000); // 8 秒后再次执行
        }
    };


    @Override
    public int getLayoutId() {
        return R.layout.activity_screensaver;
    }

    @Override
    public void init() {
        screensaverImage = findViewById(R.id.iv_screensaver);
        adNameView = findViewById(R.id.ad_name);
        goLayout = findViewById(R.id.ok_go_ss);
        findViewById(R.id.lv_go).setOnClickListener(v -> goToSearch());
    }

    public final void goToSearch(){
        // Until an entry has been shown there is no name to search for.
        if(currentName == null){
            return;
        }
        if(currentName.contains("广告")){
            Toast.makeText(ScreensaverActivity.this, "可按返回键键退出噢~~~", Toast.LENGTH_SHORT).show();
        }else{
            Intent intent = new Intent(mContext, SearchActivity.class);
            intent.putExtra("title", currentName);
            // NEW_TASK with CLEAR_TOP makes an existing SearchActivity come to the top instead of
            // another copy stacking above it.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null); // 移除所有回调
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            goToSearch();
        }
        // The center key still reaches the base class after goToSearch runs.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Without this, the next onResume would post a second chain beside the old one, and
        // entries would change twice per 8 seconds.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // initData is reloaded on every resume, before the first rotation runs 1 ms later. Without
        // a stored config or with no entries, nothing rotates.
        initData = UserService.getInitBean("");
        if (initData != null && initData.msg.exten != null && !initData.msg.exten.isEmpty()) {
            handler.postDelayed(rotateTask, 1);
        }
    }
}
