/*
 * Builds a task screen that lists ways to earn points and keeps it in step with the stored user
 * and the server. Each resume reads the locally stored user and shows its cached points at once.
 * It then requests fresh info and hands the reply to a UI-thread runnable; when there is no token
 * it resets the daily flags and rebuilds the list. refreshTaskList turns the fields
 * adsWatchedToday, signedToday, sharedToday and phoneBound into hand-built row views, each wired
 * to a click listener with its TaskItem. addPointsToServer sends a signed request and posts the
 * outcome back to the UI thread, while the TextToSpeech engine and the SoundPool live from the
 * first onCreateView until onDestroy.
 */
package com.jalrezo.llq.osc.ui.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.base.RewardSoundLoadListener;
import androidx.base.AddPointsResultTask;
import androidx.base.ApiUtils;
import androidx.base.e2;
import androidx.base.UserService;
import androidx.base.DebugLogger;
import androidx.base.ApiCallback;
import androidx.base.oe;
import androidx.base.SignHelper;
import androidx.base.RewardAdManager;
import androidx.base.rk;
import androidx.base.TaskRefreshListener;
import androidx.base.ApiRequest;
import androidx.base.TaskUserInfoTask;
import androidx.base.ApiResponse;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.hzllq.app.R;
import com.jalrezo.llq.osc.beanry.ReUserBean;
import com.jalrezo.llq.osc.ui.activity.PhoneLoginActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import okhttp3.Response;

public class TaskFragment extends Fragment implements TextToSpeech.OnInitListener {

    /**
     * Set only by onInit, and only after the Chinese language is accepted; until then
     * announcePoints stays silent.
     */
    public boolean ttsReady = false;
    public TextToSpeech tts;

    // 音频播放器
    public SoundPool soundPool;
    /**
     * Stays 0 when the raw resource is not found or audio setup throws before loading.
     */
    public int rewardSoundId = 0;
    public boolean rewardPending = false;

    public View rootView;
    public TextView pointsText;
    public LinearLayout taskContainer;
    public SwipeRefreshLayout swipeRefresh;
    /**
     * Overwritten from the cached fen value in refreshUserInfo; the logged-out branch changes only
     * the displayed text, not this field.
     */
    public int points = 0;
    public int pendingCount = 0;
    public int userId = 0;
    public boolean signedToday = false;
    public boolean sharedToday = false;
    public boolean phoneBound = false; // 是否已绑定手机号
    /**
     * Drives the watch_ad row, where remaining views are 10 minus this value.
     */
    public int adsWatchedToday = 0;
    public long lastUpdateTime = 0;
    /**
     * Cleared and refilled on every refreshTaskList call; each row's click listener holds a
     * reference to its item.
     */
    public List<TaskItem> taskItems = new ArrayList<>();

    // 进度对话框
    public ProgressDialog progressDialog;


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view is inflated once and then reused, so the ad manager, TTS and SoundPool setup
        // below runs only on the first call.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_zhuanquan, container, false);

            pointsText = rootView.findViewById(R.id.tvPoints);
            taskContainer = rootView.findViewById(R.id.taskContainer);
            swipeRefresh = rootView.findViewById(R.id.swipeRefresh);

            if (swipeRefresh != null) {
                swipeRefresh.setColorSchemeResources(R.color.mobile_primary);
                // Pull-to-refresh is delegated to TaskRefreshListener, which is given this
                // fragment.
                swipeRefresh.setOnRefreshListener(new TaskRefreshListener(this));
            }

            // init is called before load, both on the same shared instance.
            RewardAdManager.getInstance().init(requireContext());
            RewardAdManager.getInstance().load();

            // 1. 语音功能
            tts = new TextToSpeech(requireContext(), this);

            // 2. 音频功能 (音效)
            try {
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build();

                // At most three sounds can play at the same time.
                soundPool = new SoundPool.Builder()
                        .setMaxStreams(3)
                        .setAudioAttributes(audioAttributes)
                        .build();

                // The listener is registered before load so that the completion of the sample
                // loaded below reaches it.
                soundPool.setOnLoadCompleteListener(new RewardSoundLoadListener(this));

                // 按名称查找红包音效资源
                if (getContext() != null) {
                    // The resource is looked up by name at runtime; getIdentifier returns 0 when
                    // no such raw resource exists, and then nothing is loaded.
                    int resId = getResources().getIdentifier("red_packet_sound", "raw", getContext().getPackageName());

                    if (resId != 0) {
                        rewardSoundId = soundPool.load(getContext(), resId, 1);
                    }
                }

            } catch (Exception e) {
                // A failure during audio setup is only printed; the view is still returned, with
                // soundPool possibly unset or holding no sound.
                e.printStackTrace();
            }
        }
        return rootView;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        // 销毁语音资源
        if (tts != null) {
            // stop is called before shutdown so that any speech in progress is cut off before the
            // engine is released.
            tts.stop();
            tts.shutdown();
        }

        // 销毁音频资源
        if (soundPool != null) {
            soundPool.release();
            // Nulled so that later null checks treat the pool as released.
            soundPool = null;
        }
    }

    /**
     * 获取用户信息：先显示本地缓存，再向服务器请求最新数据
     */
    public final void refreshUserInfo() {
        // Login is judged only by a non-empty token on the stored user; without one, the else
        // branch runs.
        ReUserBean user = UserService.getUser("");

        if (user != null && ApiUtils.isNotEmpty(user.msg.token)) {
            // 填充基础信息 (优先显示本地缓存)
            if (user.msg.info != null) {
                if (user.msg.info.fen != null) {
                    points = user.msg.info.fen;
                    if (pointsText != null) pointsText.setText(String.valueOf(points));
                }
                if (user.msg.info.id != null) {
                    userId = user.msg.info.id;
                }
                // 检查手机号是否已绑定
                String phone = user.msg.info.phone;
                // The literal strings "null" and "0" also count as unbound, so a phone of "0"
                // leaves phoneBound false and the bind_phone row is shown.
                phoneBound = phone != null && !phone.isEmpty() && !phone.equals("null") && !phone.equals("0");
            }

            String token = user.msg.token;
            String url = ApiUtils.buildUrl("get_info");
            // The signature covers only the token; the t parameter sent alongside it is not part
            // of the signed input.
            String sign = SignHelper.sign("token=", token);

            new ApiRequest<>(url)
                    .params("token", token)
                    .params("t", System.currentTimeMillis() / 1000)
                    .params("sign", sign)
                    .execute(new ApiCallback() {
                        @Override
                        public void onSuccess(ApiResponse response) {
                            // The fragment may be detached by the time the reply arrives; in that
                            // case the result is dropped.
                            if (getActivity() == null) return;
                            getActivity().runOnUiThread(new TaskUserInfoTask(TaskFragment.this, response));
                        }
                        @Override
                        public void onError(ApiResponse response) {
                            if (getActivity() != null) getActivity().runOnUiThread(new rk(TaskFragment.this));
                        }
                        @Override
                        public Object convertResponse(Response response) throws Throwable {
                            // The body is read as a String, or "" when there is none; this is what
                            // callbacks later cast from response.body.
                            return response.body() != null ? response.body().string() : "";
                        }
                    });

        } else {
            // 退出登录状态重置
            if (pointsText != null) pointsText.setText("0");
            // Daily flags are reset so that a logged-out list shows sign and share as available
            // and all 10 ad views remaining.
            signedToday = false;
            sharedToday = false;
            phoneBound = false;
            adsWatchedToday = 0;
            if (swipeRefresh != null) swipeRefresh.setRefreshing(false);
            // Rebuilds the rows from the reset flags; the refresh spinner was already stopped just
            // above.
            refreshTaskList();
        }
    }

    /**
     * Returns false after showing a toast and starting PhoneLoginActivity, so callers should stop
     * what they were doing.
     */
    public final boolean checkLogin() {
        // 检查登录状态
        ReUserBean loginUser = UserService.getUser("");
        boolean isLogin = loginUser != null && ApiUtils.isNotEmpty(loginUser.msg.token);
        if (!isLogin) {
            Toast.makeText(getContext(), "请先登录", Toast.LENGTH_SHORT).show();
            //跳转到登录页面
            Intent intent = new Intent(getContext(), PhoneLoginActivity.class);
            startActivity(intent);
            return false;
        }
        return true;
    }

    /**
     * The model list is always rebuilt, but views are rebuilt only when taskContainer exists.
     */
    public final void refreshTaskList() {
        taskItems.clear();
        // 1. 观看视频
        TaskItem task0 = new TaskItem();
        task0.title = "看视频赚钱";
        // For example, adsWatchedToday 3 gives 7 remaining; at 10 the result is 0, the row is
        // disabled and the button reads the limit label.
        int remainAds = 10 - adsWatchedToday;
        task0.description = "观看广告视频 (今日剩余" + remainAds + "次)";
        task0.gradientColors = "#FF6B6B,#FF8E53";
        task0.points = 300; task0.taskType = "watch_ad";
        // In this method, disabled only selects the button drawable; every row still receives a
        // click listener.
        task0.disabled = remainAds <= 0;
        task0.buttonText = remainAds > 0 ? "去观看" : "已达上限";
        taskItems.add(task0);
        // 2. 每日签到
        TaskItem task1 = new TaskItem();
        task1.title = "每日签到"; task1.description = "每天签到领取积分";
        task1.gradientColors = "#4facfe,#00f2fe"; task1.points = 10;
        task1.taskType = "sign"; task1.disabled = signedToday;
        task1.buttonText = signedToday ? "已签到" : "签到";
        taskItems.add(task1);
        // 3. 分享
        TaskItem task2 = new TaskItem();
        task2.title = "分享好友"; task2.description = "分享应用给好友 (每日1次)";
        task2.gradientColors = "#a8edea,#fed6e3"; task2.points = 100;
        task2.taskType = "share"; task2.disabled = sharedToday;
        task2.buttonText = sharedToday ? "已分享" : "去分享";
        taskItems.add(task2);
        // 4. 邀请好友 (始终显示)
        TaskItem task3 = new TaskItem();
        task3.title = "邀请好友注册";
        task3.description = "每邀请1人注册获得奖励";
        task3.gradientColors = "#667eea,#764ba2";
        task3.points = 100;
        task3.taskType = "invite";
        task3.disabled = false;
        task3.buttonText = "去邀请";
        taskItems.add(task3);
        // 5. 绑定手机 (仅在未绑定时显示)
        if (!phoneBound) {
            TaskItem task4 = new TaskItem();
            task4.title = "绑定手机号码";
            task4.description = "绑定手机号保护账号安全";
            task4.gradientColors = "#43e97b,#38f9d7";
            task4.points = 50;
            task4.taskType = "bind_phone";
            task4.disabled = false;
            task4.buttonText = "去绑定";
            taskItems.add(task4);
        }
        // The early return comes after taskItems is filled, so the model stays current even
        // without a view.
        if (taskContainer == null) return;
        // Old rows are removed first; otherwise every refresh would append a duplicate set.
        taskContainer.removeAllViews();
        for (int i = 0; i < taskItems.size(); i++) {
            TaskItem task = taskItems.get(i);
            LinearLayout taskRow = new LinearLayout(getContext());
            taskRow.setOrientation(LinearLayout.HORIZONTAL);
            taskRow.setGravity(Gravity.CENTER_VERTICAL);
            taskRow.setPadding(dpToPx(16), dpToPx(14), dpToPx(16), dpToPx(14));
            taskRow.setClickable(true);
            taskRow.setFocusable(true);
            // 图标容器
            FrameLayout iconContainer = new FrameLayout(getContext());
            LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dpToPx(44), dpToPx(44));
            iconContainer.setLayoutParams(iconParams);
            // 设置渐变背景
            GradientDrawable iconBg = new GradientDrawable();
            iconBg.setShape(GradientDrawable.RECTANGLE);
            iconBg.setCornerRadius(dpToPx(12));
            // "#FF6B6B,#FF8E53" splits into two colours drawn from top-left to bottom-right, and a
            // single entry gives a solid fill.
            String colors = task.gradientColors;
            try {
                String[] hexColors = colors.split(",");
                if (hexColors.length >= 2) {
                    int[] gradient = new int[2];
                    gradient[0] = Color.parseColor(hexColors[0].trim());
                    gradient[1] = Color.parseColor(hexColors[1].trim());
                    iconBg.setColors(gradient);
                    iconBg.setOrientation(GradientDrawable.Orientation.TL_BR);
                } else {
                    iconBg.setColor(Color.parseColor(hexColors[0].trim()));
                }
            } catch (Exception ignored) {
                // A malformed hex value, or a null string failing in split, falls back to a solid
                // #667eea.
                iconBg.setColor(Color.parseColor("#667eea"));
            }
            iconContainer.setBackground(iconBg);
            // 图标
            ImageView taskIcon = new ImageView(getContext());
            FrameLayout.LayoutParams imgParams = new FrameLayout.LayoutParams(dpToPx(22), dpToPx(22));
            imgParams.gravity = Gravity.CENTER;
            taskIcon.setLayoutParams(imgParams);
            taskIcon.setColorFilter(Color.WHITE);
            // 根据任务类型设置图标
            String taskType = task.taskType;
            int iconRes;
            switch (taskType) {
                case "sign":
                    iconRes = R.drawable.ic_quan;
                    break;
                case "share":
                    iconRes = R.drawable.ic_share;
                    break;
                case "invite":
                    iconRes = R.drawable.icon_user;
                    break;
                case "bind_phone":
                    iconRes = R.drawable.ic_phone;
                    break;
                case "watch_ad":
                    iconRes = R.drawable.ic_video;
                    break;
                default:
                    // Unknown task types reuse the sign icon.
                    iconRes = R.drawable.ic_quan;
                    break;
            }
            taskIcon.setImageResource(iconRes);
            iconContainer.addView(taskIcon);
            taskRow.addView(iconContainer);
            // 文字容器
            LinearLayout textContainer = new LinearLayout(getContext());
            textContainer.setOrientation(LinearLayout.VERTICAL);
            // A width of 0 with weight 1 lets the text take all the space left between the icon
            // and the button.
            LinearLayout.LayoutParams textContainerParams = new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            textContainerParams.setMarginStart(dpToPx(12));
            textContainer.setLayoutParams(textContainerParams);
            // 标题
            TextView taskTitle = new TextView(getContext());
            taskTitle.setText(task.title);
            taskTitle.setTextColor(ContextCompat.getColor(getContext(), R.color.mobile_text_primary));
            taskTitle.setTextSize(15); taskTitle.setTypeface(null, android.graphics.Typeface.BOLD);
            textContainer.addView(taskTitle);
            // 描述 + 积分
            TextView taskDesc = new TextView(getContext());
            // For the sign task this renders "每天签到领取积分 +10积分".
            taskDesc.setText(task.description + " +" + task.points + "积分");
            taskDesc.setTextColor(ContextCompat.getColor(getContext(), R.color.mobile_text_secondary));
            taskDesc.setTextSize(12);
            LinearLayout.LayoutParams descParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            descParams.topMargin = dpToPx(2);
            taskDesc.setLayoutParams(descParams);
            textContainer.addView(taskDesc);
            taskRow.addView(textContainer);
            // 按钮
            TextView btn = new TextView(getContext());
            btn.setText(task.buttonText);
            btn.setTextColor(Color.WHITE);
            btn.setTextSize(12);
            btn.setPadding(dpToPx(12), dpToPx(6), dpToPx(12), dpToPx(6));
            btn.setBackgroundResource(task.disabled ? R.drawable.shape_button_disabled : R.drawable.shape_button_primary);
            taskRow.addView(btn);
            // The listener receives both the fragment and this row's TaskItem.
            taskRow.setOnClickListener(new e2(this, task));
            taskContainer.addView(taskRow);
            // 添加分割线 (非最后一项)
            if (i < taskItems.size() - 1) {
                View divider = new View(getContext());
                LinearLayout.LayoutParams divParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, 1);
                // 72dp equals 16dp of row padding, plus the 44dp icon, plus the 12dp text margin,
                // so the divider lines up with the titles.
                divParams.setMarginStart(dpToPx(72));
                divider.setLayoutParams(divParams);
                divider.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.mobile_divider));
                taskContainer.addView(divider);
            }
        }
    }

    public final void addPointsToServer(String taskType, int points) {
        // Starts empty, and unlike refreshUserInfo this method also checks msg and token for null
        // before reading them.
        String token = "";
        ReUserBean user = UserService.getUser("");
        if (user != null && user.msg != null && user.msg.token != null) {
            token = user.msg.token;
        }
        // Without a token, no request is sent and no callback runs.
        if (token.isEmpty()) {
            Log.e("TaskFragment", "addPointsToServer: token为空");
            return;
        }
        Log.d("TaskFragment", "addPointsToServer: taskType=" + taskType + ", points=" + points);
        String url = ApiUtils.buildUrl("add_points");
        // For token "abc", sign and 10 this gives "token=abc&task_type=sign&points=10"; t is sent
        // but not signed.
        String queryStr = "token=" + token + "&task_type=" + taskType + "&points=" + points;
        String sign = ApiUtils.sign(queryStr);
        new ApiRequest<>(url)
                .params("token", token)
                .params("task_type", taskType)
                .params("points", points)
                .params("t", System.currentTimeMillis() / 1000)
                .params("sign", sign)
                .execute(new ApiCallback() {
                    @Override
                    public void onSuccess(ApiResponse response) {
                        DebugLogger.log(new StringBuilder("addPointsToServer onSuccess: "), (String) response.body, "TaskFragment");
                        Activity activity = getActivity();
                        // The reply is ignored if the host activity is gone or closing, because
                        // runOnUiThread needs a live activity.
                        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                            Log.e("TaskFragment", "addPointsToServer: Activity不可用");
                            return;
                        }
                        // The original points and taskType are passed along so the UI task knows
                        // what the request was for.
                        activity.runOnUiThread(new AddPointsResultTask(TaskFragment.this, response, points, taskType));
                    }
                    @Override
                    public void onError(ApiResponse response) {
                        Log.e("TaskFragment", "addPointsToServer onError: " + response.body());
                        Activity activity = getActivity();
                        // The error UI also needs a context, so the method returns quietly without
                        // one.
                        if (activity == null || activity.isFinishing() || activity.isDestroyed() || getContext() == null) return;
                        activity.runOnUiThread(new oe(TaskFragment.this));
                    }
                    @Override
                    public Object convertResponse(Response response) throws Throwable {
                        return response.body() != null ? response.body().string() : "";
                    }
                });
    }

    /**
     * 关闭仍在显示的进度对话框
     */
    public static void dismissProgress(TaskFragment taskFragment) {
        // Does nothing when no dialog was created or it is already hidden.
        if (taskFragment.progressDialog != null && taskFragment.progressDialog.isShowing()) {
            taskFragment.progressDialog.dismiss();
        }
    }

    /**
     * 播放积分到账语音
     * 例如播报：“50积分已到账”
     */
    public static void announcePoints(TaskFragment taskFragment, int point) {
        // Nothing is spoken while the engine is not ready, so early announcements are dropped
        // rather than queued.
        if (taskFragment.ttsReady && taskFragment.tts != null) {
            String text = point + "积分已到账";
            // 使用 QUEUE_FLUSH 模式，打断之前未播完的语音
            taskFragment.tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "points_arrived");
        }
    }

    @Override
    public void onResume() { super.onResume(); refreshUserInfo(); }


    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            // tts is already assigned here, because onInit is only triggered after the constructor
            // in onCreateView returns.
            int result = tts.setLanguage(Locale.CHINESE);
            // Any other result, including a country-variant fallback, counts as usable.
            if (result != TextToSpeech.LANG_MISSING_DATA && result != TextToSpeech.LANG_NOT_SUPPORTED) {
                ttsReady = true;
            }
        }
    }

    /**
     * For example, a density of 2.75 turns 16dp into Math.round(44.0), which is 44px.
     */
    public final int dpToPx(int dp) { return Math.round(dp * getResources().getDisplayMetrics().density); }
    /**
     * A plain holder read by refreshTaskList; points is the reward shown in the description text.
     */
    public static class TaskItem {
        public String title, description, gradientColors, taskType, buttonText;
        public int points; public boolean disabled;
    }
}
