/*
 * Runs one chat room screen: init reads the room from the intent, wires the views, the emoji
 * picker and the button listeners, checks the nickname, requests the user's info and a first page
 * of up to 100 messages, then calls startPolling. pollMessages makes one blocking long-poll POST
 * to chat_sync with the lastMessageId and syncSeq high-water marks, decrypts and parses the JSON,
 * drops ids already in seenMessageIds and posts new batches to the main-looper handler.
 * MessageAdapter draws messages as text, red-packet or image rows, split into own and other users'
 * rows. Static helpers open the red-packet dialogs, append a packet the user just sent and update
 * a packet's state. onPause interrupts the poll thread, onResume restarts polling only after a
 * pause, and onDestroy stops polling and releases the SoundPool.
 */
package com.jalrezo.llq.osc.ui.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.base.ChatInputFocusListener;
import androidx.base.OwnMessageClickListener;
import androidx.base.ApiConfig;
import androidx.base.CryptoUtils;
import androidx.base.ba;
import androidx.base.MessageListTouchListener;
import androidx.base.OtherMessageClickListener;
import androidx.base.ca;
import androidx.base.ChatRoomUpdateTask;
import androidx.base.e2;
import androidx.base.MaxHeightTask;
import androidx.base.UserService;
import androidx.base.ViewInflater;
import androidx.base.ge1;
import androidx.base.CloseButtonListener;
import androidx.base.hk;
import androidx.base.PreviewTapListener;
import androidx.base.je1;
import androidx.base.ke;
import androidx.base.ke1;
import androidx.base.le;
import androidx.base.le1;
import androidx.base.ne;
import androidx.base.SignHelper;
import androidx.base.rk;
import androidx.base.ImageUploadTask;
import androidx.base.ChatUserInfoCallback;
import androidx.base.StringCallback;
import androidx.base.ApiRequest;
import androidx.base.RedPacketSoundLoadListener;
import androidx.base.OpenPacketClickListener;
import androidx.base.y1;
import androidx.base.PacketDetailClickListener;
import androidx.base.ApiResponse;
import androidx.base.NicknameSaveListener;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.hzllq.app.R;
import com.jalrezo.llq.osc.base.BaseActivity;
import com.jalrezo.llq.osc.beanry.ReUserBean;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Transformation;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ChatRoomActivity extends BaseActivity {

    public RecyclerView messageList;
    public EditText inputEditText;
    public ImageView sendButton;
    public ImageView moreButton;
    public TextView titleView;
    public TextView memberCountView;
    public TextView pointsView;
    public View pointsDetailButton;
    public View loadingView;
    public View morePanel;
    public View redPacketButton;
    public View minePacketButton;
    public View emojiButton;
    public View emojiPanel;
    /**
     * Kept in step with emojiPanel's visibility; hideEmojiPanel always resets both together.
     */
    public boolean emojiPanelVisible = false;
    public RecyclerView emojiGrid;
    /**
     * Six tab views whose index matches a row of EMOJI_CATEGORIES; selectedCategory indexes both
     * arrays.
     */
    public TextView[] categoryViews;
    /**
     * Starts at 0 to match the grid adapter, which init seeds with EMOJI_CATEGORIES[0].
     */
    public int selectedCategory = 0;

    /**
     * Six categories of 24 entries each, so every category fills exactly three rows of the
     * 8-column grid. Entries are Strings, not chars, because several are multi-unit sequences.
     */
    public static final String[][] EMOJI_CATEGORIES = {
            {"😀", "😁", "😂", "🤣", "😃", "😄", "😅", "😆", "😉", "😊", "😋", "😎", "😍", "😘", "🥰", "😗", "😙", "😚", "🙂", "🤗", "🤭", "🤫", "🤔", "🤐"},
            {"🤩", "🤨", "😐", "😑", "😶", "🙄", "😏", "😣", "😥", "😮", "😯", "😪", "😫", "🥱", "😴", "😌", "😛", "😜", "😝", "🤤", "😒", "😓", "😔", "😕"},
            {"🙃", "🤑", "😲", "🙁", "😖", "😞", "😟", "😤", "😢", "😭", "😦", "😧", "😨", "😩", "🤯", "😬", "😰", "😱", "🥵", "🥶", "😳", "🤪", "😵", "🥴"},
            {"😠", "😡", "🤬", "😷", "🤒", "🤕", "🤢", "🤮", "🤧", "😇", "🥳", "🥺", "🤠", "🤡", "🤥", "🧐", "🤓", "😈", "👿", "👹", "👺", "💀", "👻", "👽"},
            {"👍", "👎", "👏", "🙌", "👐", "🤲", "🤝", "🙏", "\u270c\ufe0f", "🤞", "🤟", "🤘", "🤙", "👈", "👉", "👆", "👇", "\u261d\ufe0f", "\u270b", "🤚", "\ud83d\udd90\ufe0f", "🖖", "👋", "🤏"},
            {"\u2764\ufe0f", "🧡", "💛", "💚", "💙", "💜", "🖤", "🤍", "🤎", "💔", "\u2763\ufe0f", "💕", "💞", "💓", "💗", "💖", "💘", "💝", "💟", "\u2665\ufe0f", "💌", "💋", "💯", "\u2728"}
    };

    /**
     * Backing list for MessageAdapter: list index equals adapter position, and new messages are
     * only ever appended at the end, so notifyItemInserted(size - 1) matches each append.
     */
    public List<ChatMessage> messages = new ArrayList<>();
    /**
     * Ids of every message already placed or queued for the list, used to drop duplicates that
     * arrive from the poll, the send echo and addRedPacketMessage. Each single add or contains
     * call is synchronized, but a contains followed by add is not one atomic step.
     */
    public Set<Long> seenMessageIds = Collections.synchronizedSet(new HashSet<>());
    public MessageAdapter messageAdapter;

    /**
     * Defaults used only when the intent carries no room extras.
     */
    public int roomId = 1;
    public String roomName = "聊天室";
    /**
     * Highest message id seen so far, sent as last_id by each poll. Every write in the shown code
     * is guarded by a greater-than test, so the value only grows.
     */
    public volatile long lastMessageId = 0;
    /**
     * Sequence number the server returned in its last sync reply; it is echoed back unchanged on
     * the next poll.
     */
    public volatile int syncSeq = 0;

    /**
     * Bound to the main looper, so anything posted here runs on the UI thread; pollMessages and
     * updateRedPacketState hand their view updates over through it.
     */
    public Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Latest polling thread; onPause and onDestroy interrupt it.
     */
    public Thread pollThread;
    /**
     * startPolling does nothing unless active is true and paused is false. active goes true at the
     * end of init and false in onDestroy; paused is true between onPause and onResume.
     */
    public boolean active = false;
    public boolean paused = false;

    /**
     * Compared with each message's uid to choose an own-message row. It stays 0 when no user is
     * stored, and then a message whose uid is 0 is drawn as the user's own.
     */
    public int myUserId = 0;
    /**
     * Mirror of the number shown in pointsView; updatePoints writes both.
     */
    public int myPoints = 0;

    // 更多面板是否展开
    public boolean morePanelOpen = false;

    @Override
    public int getLayoutId() {
        return R.layout.activity_lts_room;
    }

    @Override
    public void init() {
        // Falls back to room 1 when the extra is missing.
        roomId = getIntent().getIntExtra("room_id", 1);
        roomName = getIntent().getStringExtra("room_name");
        if (roomName == null) roomName = "聊天室";

        // All view lookups come first; the listeners and adapters set up below dereference these
        // fields.
        messageList = findViewById(R.id.recyclerMessages);
        inputEditText = findViewById(R.id.etMessage);
        sendButton = findViewById(R.id.btnSend);
        moreButton = findViewById(R.id.btnMore);
        titleView = findViewById(R.id.tvTitle);
        memberCountView = findViewById(R.id.tvMemberCount);
        pointsView = findViewById(R.id.tvPoints);
        pointsDetailButton = findViewById(R.id.btnPointsDetail);
        loadingView = findViewById(R.id.loadingView);
        morePanel = findViewById(R.id.morePanel);
        redPacketButton = findViewById(R.id.btnRedPacket);
        minePacketButton = findViewById(R.id.btnMinePacket);
        emojiButton = findViewById(R.id.btnEmoji);
        emojiPanel = findViewById(R.id.emojiPanel);
        emojiGrid = findViewById(R.id.emojiGrid);

        // 初始化表情网格
        GridLayoutManager emojiLayoutManager = new GridLayoutManager(this, 8);
        emojiGrid.setLayoutManager(emojiLayoutManager);
        // Starts on category 0 so the grid agrees with the initial selectedCategory.
        EmojiAdapter emojiAdapter = new EmojiAdapter(EMOJI_CATEGORIES[0]);
        emojiGrid.setAdapter(emojiAdapter);

        // 初始化分类标签
        categoryViews = new TextView[6];
        categoryViews[0] = findViewById(R.id.emojiCat1);
        categoryViews[1] = findViewById(R.id.emojiCat2);
        categoryViews[2] = findViewById(R.id.emojiCat3);
        categoryViews[3] = findViewById(R.id.emojiCat4);
        categoryViews[4] = findViewById(R.id.emojiCat5);
        categoryViews[5] = findViewById(R.id.emojiCat6);

        // 分类点击事件
        for (int i = 0; i < categoryViews.length; i++) {
            // Each tab listener is built with its own index i.
            categoryViews[i].setOnClickListener(new le(this, i));
        }

        // 退格键
        ImageView btnEmojiDelete = findViewById(R.id.btnEmojiDelete);
        btnEmojiDelete.setOnClickListener(new ke1(this));

        // 设置初始选中状态
        updateCategoryHighlight();

        titleView.setText(roomName);
        pointsDetailButton.setOnClickListener(new ba(this));

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        // Stacking from the end keeps a short list against the bottom edge and starts the list at
        // its newest message.
        layoutManager.setStackFromEnd(true);
        messageList.setLayoutManager(layoutManager);
        messageAdapter = new MessageAdapter();
        // The adapter is attached before the first message request below is sent.
        messageList.setAdapter(messageAdapter);

        findViewById(R.id.ivBack).setOnClickListener(new y1(this));

        sendButton.setOnClickListener(new ca(this));

        moreButton.setOnClickListener(new ke(this));
        // Image sending is a three-step chain: this asks for READ_EXTERNAL_STORAGE with code 1002,
        // onRequestPermissionsResult then opens the picker with code 1001, and onActivityResult
        // starts the upload thread.
        findViewById(R.id.btnImage).setOnClickListener(v -> ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1002));

        // 点击发红包
        redPacketButton.setOnClickListener(new ge1(this));

        // 点击我的红包
        minePacketButton.setOnClickListener(new le1(this));

        // 点击表情按钮
        emojiButton.setOnClickListener(new je1(this));

        messageList.setOnTouchListener(new MessageListTouchListener(this));

        inputEditText.setOnFocusChangeListener(new ChatInputFocusListener(this));

        // 初始化提示音
        try {
            // Notification usage and sonification content type mark the sound as a short alert
            // rather than media playback.
            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();

            // At most 3 sounds can play at the same time.
            soundPool = new SoundPool.Builder()
                    .setMaxStreams(3)
                    .setAudioAttributes(attributes)
                    .build();

            // The listener is registered before load() so a fast load completion is not missed.
            soundPool.setOnLoadCompleteListener(new RedPacketSoundLoadListener(this));

            // 加载自定义提示音
            int resId = getResources().getIdentifier("red_packet_sound", "raw", getPackageName());
            if (resId != 0) {
                redPacketSoundId = soundPool.load(this, resId, 1);
            }
        } catch (Exception e) {
            // A failure here only skips the custom sound; init carries on, and
            // playNotificationSound checks soundPool for null before using it.
            e.printStackTrace();
        }

        // 获取登录用户信息
        ReUserBean user = UserService.getUser("");
        // Every level of the stored user is null-checked; without a user, myUserId and the points
        // stay 0 and the nickname check is skipped.
        if (user != null && user.msg != null && user.msg.info != null) {
            myUserId = user.msg.info.id;
            // fen is a boxed value that can be null; null counts as 0 points.
            int fen = user.msg.info.fen != null ? user.msg.info.fen : 0;
            updatePoints(this, fen);
            myPoints = fen;

            // 检查昵称是否包含敏感词
            String nickname = user.msg.info.name;
            if (nickname != null && !TextUtils.isEmpty(nickname)) {
                String sensitiveWord = null;
                // Matching lowercases both sides, and the first word in SENSITIVE_WORDS order
                // wins. For example "MyAdmin" becomes "myadmin" and matches "admin", and "机器人小王"
                // reports "机器人" because it comes before "机器" in the array.
                String nicknameLower = nickname.toLowerCase();
                for (String word : SENSITIVE_WORDS) {
                    if (nicknameLower.contains(word.toLowerCase())) {
                        sensitiveWord = word;
                        break;
                    }
                }
                // 检查是否为手机号（11位数字）
                if (sensitiveWord == null && nickname.matches("\\d{11}")) {
                    sensitiveWord = "手机号码";
                }

                if (sensitiveWord != null) {
                    // Back and outside touches cannot dismiss this dialog; the handlers on its two
                    // buttons are the only ones wired to it.
                    Dialog dialog = new Dialog(this);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.dialog_edit_nickname);
                    dialog.setCancelable(false);
                    dialog.setCanceledOnTouchOutside(false);

                    Window window = dialog.getWindow();
                    if (window != null) {
                        window.setBackgroundDrawableResource(android.R.color.transparent);
                        WindowManager.LayoutParams params = window.getAttributes();
                        // The dialog is 85% of the screen width; for example, 1080 px gives 918
                        // px.
                        params.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.85);
                        window.setAttributes(params);
                    }

                    EditText nicknameInput = dialog.findViewById(R.id.etNickname);
                    TextView hintText = dialog.findViewById(R.id.tvHint);
                    TextView cancelBtn = dialog.findViewById(R.id.btnCancel);
                    TextView confirmBtn = dialog.findViewById(R.id.btnConfirm);

                    hintText.setText("您的昵称包含\"" + sensitiveWord + "\"等敏感词，请修改后继续使用聊天室");
                    hintText.setVisibility(View.VISIBLE);
                    // Opaque orange-red, written as an ARGB int.
                    hintText.setTextColor(0xFFFF5722);

                    cancelBtn.setText("退出");
                    cancelBtn.setOnClickListener(new ne(this, dialog));
                    confirmBtn.setOnClickListener(new NicknameSaveListener(this, nicknameInput, dialog));

                    dialog.show();
                }
            }
        }

        // 获取用户详细信息
        ReUserBean infoUser = UserService.getUser("");
        // A separate user lookup: the get_info request is sent only with a token, and it is signed
        // over "token=" plus the token before ChatUserInfoCallback takes the reply.
        if (infoUser != null && infoUser.msg != null && infoUser.msg.token != null) {
            String apiUrl = ApiConfig.baseUrl + "/api.php?act=get_info&app=" + ApiConfig.appId;
            ApiRequest<String> request = new ApiRequest<>(apiUrl);
            request.params("token", infoUser.msg.token);
            request.params("sign", SignHelper.sign("token=", infoUser.msg.token));
            request.execute(new ChatUserInfoCallback(this));
        }

        // The loading view is shown before the first page is requested.
        loadingView.setVisibility(View.VISIBLE);
        ReUserBean apiUser = UserService.getUser("");
        // When no one is logged in, the first page is still requested, with an empty token.
        String tokenVal = "";
        if (apiUser != null && apiUser.msg != null && apiUser.msg.token != null) {
            tokenVal = apiUser.msg.token;
        }
        // 调用聊天室消息API
        String apiUrl = ApiConfig.baseUrl + "/api.php?act=chat_messages&app=" + ApiConfig.appId;
        ApiRequest<String> request = new ApiRequest<>(apiUrl);
        request.params("room_id", roomId);
        // First page: last_id 0, at most 100 messages, direction "before"; ChatMessagesCallback
        // handles the reply.
        request.params("last_id", 0);
        request.params("limit", 100);
        request.params("direction", "before");
        request.params("token", tokenVal);
        request.execute(new ChatMessagesCallback(this));

        // These flags are set just before startPolling, which returns at once unless active is
        // true and paused is false.
        active = true;
        paused = false;
        startPolling();
    }

    /**
     * Word order decides which word the nickname check reports; matching is case-insensitive.
     */
    public static final String[] SENSITIVE_WORDS = {"盒子", "机器人", "机器", "系统", "官方", "客服", "管理员", "admin", "robot"};

    /**
     * Picasso transformation that crops the source to its centred square and paints it as a circle
     * through a BitmapShader. For example, a 200x120 source gives size 120 and x offset 40, y
     * offset 0, and the result is a 120x120 round bitmap.
     */
    public static class CircleTransformation implements Transformation {

        @Override
        public Bitmap transform(Bitmap source) {
            int size = Math.min(source.getWidth(), source.getHeight());
            int x = (source.getWidth() - size) / 2;
            int y = (source.getHeight() - size) / 2;
            Bitmap squared = Bitmap.createBitmap(source, x, y, size, size);
            // createBitmap can return the source itself when the crop covers the whole image, so
            // the source is recycled only when a separate square was made.
            if (squared != source) {
                source.recycle();
            }
            // The output has the same pixel config as the square; the square is recycled once
            // drawn, so only the output survives, as Picasso expects when a transformation returns
            // a new bitmap.
            Bitmap output = Bitmap.createBitmap(size, size, squared.getConfig());
            Canvas canvas = new Canvas(output);
            Paint paint = new Paint();
            paint.setShader(new BitmapShader(squared, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
            paint.setAntiAlias(true);
            // Circle centred in the square with radius size / 2.
            canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
            squared.recycle();
            return output;
        }

        @Override
        public String key() {
            // Picasso adds this to its cache key; every instance returns the same key, so all
            // circular results share one cache entry per image.
            return "circle";
        }
    }

    /**
     * Does nothing unless active is true and paused is false. Each call starts a new thread and
     * overwrites pollThread; the earlier reference is not interrupted here.
     */
    public final void startPolling() {
        if (!active || paused) return;
        pollThread = new Thread(new rk(this));
        pollThread.start();
    }

    // 长轮询同步新消息
    public final void pollMessages() {
        // The read timeout of 35 s is longer than the 30 s hold asked of the server in the form
        // below, so a normal empty wait ends on the server side before the client gives up. A new
        // client is built on every call.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(35, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .build();

        ReUserBean pollUser = UserService.getUser("");
        // An empty token is sent when no user is stored.
        String tokenVal = "";
        if (pollUser != null && pollUser.msg != null && pollUser.msg.token != null) {
            tokenVal = pollUser.msg.token;
        }

        try {
            // last_id and seq carry the current high-water marks, so the server can reply with
            // only what is newer.
            FormBody requestBody = new FormBody.Builder()
                    .add("room_id", String.valueOf(roomId))
                    .add("last_id", String.valueOf(lastMessageId))
                    .add("seq", String.valueOf(syncSeq))
                    .add("timeout", "30")
                    .add("token", tokenVal)
                    .build();

            Request request = new Request.Builder()
                    .url(ApiConfig.baseUrl + "/api.php?act=chat_sync&app=" + ApiConfig.appId)
                    .post(requestBody)
                    .build();

            // Blocks the calling thread until the server answers or a timeout fires; results reach
            // the UI only through handler.post.
            Response response = client.newCall(request).execute();
            // A failed status or missing body skips all parsing.
            if (response.isSuccessful() && response.body() != null) {
                String body = response.body().string();
                // The body is decrypted before JSON parsing.
                String decodedBody = CryptoUtils.decrypt(body);
                Gson gson = new Gson();
                JsonObject root = gson.fromJson(decodedBody, JsonObject.class);
                JsonElement codeObj = root.get("code");
                // A reply without "code" throws here, and the catch below logs it.
                int code = codeObj.getAsInt();
                if (code == 200) {
                    JsonObject msgObj = (JsonObject) root.get("msg");

                    int newSeq = 0;
                    // syncSeq is replaced only when the reply carries "seq".
                    if (msgObj.has("seq")) {
                        newSeq = msgObj.get("seq").getAsInt();
                        syncSeq = newSeq;
                    }

                    long newLastId = 0;
                    if (msgObj.has("last_id")) {
                        newLastId = msgObj.get("last_id").getAsLong();
                        // The server's last_id can only raise the mark: with lastMessageId 120 and
                        // a reply of 118, it stays 120.
                        if (newLastId > lastMessageId) lastMessageId = newLastId;
                    }

                    if (msgObj.has("room")) {
                        JsonObject roomObj = (JsonObject) msgObj.get("room");
                        int onlineCount = roomObj.has("online_count") ? roomObj.get("online_count").getAsInt() : 0;
                        // The online count goes to the UI thread through ChatRoomUpdateTask with a
                        // second argument of 0; a room block without online_count reports 0.
                        handler.post(new ChatRoomUpdateTask(this, onlineCount, 0));
                    }

                    // A reply without a messages array skips this block.
                    JsonArray messagesArray = (JsonArray) msgObj.get("messages");
                    if (messagesArray != null && messagesArray.size() > 0) {
                        List<ChatMessage> newMessages = new ArrayList<>();
                        for (int i = 0; i < messagesArray.size(); i++) {
                            JsonObject obj = messagesArray.get(i).getAsJsonObject();
                            long msgId = obj.get("id").getAsLong();
                            // Ids already seen are skipped, and each new id is recorded and raises
                            // lastMessageId. For example, with 50 as the mark and incoming ids 49
                            // (seen), 51 and 52, only 51 and 52 are kept and the mark becomes 52.
                            if (!seenMessageIds.contains(msgId)) {
                                ChatMessage message = parseMessage(obj);
                                newMessages.add(message);
                                seenMessageIds.add(msgId);
                                if (msgId > lastMessageId) lastMessageId = msgId;
                            }
                        }
                        if (!newMessages.isEmpty()) {
                            // Only a non-empty batch is posted; the messages list itself is not
                            // touched on this thread.
                            handler.post(new hk(this, newMessages));
                        }
                    }
                }
            }
            // string() has closed a body it read; this also ends a reply that was not read.
            response.close();
        } catch (Exception e) {
            // Any failure in the request or parse, including interruption from onPause or
            // onDestroy, ends this call with a warning log.
            Log.w("ChatRoom", "Long poll error: " + e.getMessage());
        }
    }

    /**
     * Requires a user whose msg is set, because user.msg.token is read at once. The send button is
     * disabled until one of the callbacks runs, which blocks a double send.
     */
    public final void sendMessage(String content, ReUserBean user) {
        sendButton.setEnabled(false);
        String apiUrl = ApiConfig.baseUrl + "/api.php?act=chat_send&app=" + ApiConfig.appId;
        ApiRequest<String> request = new ApiRequest<>(apiUrl);
        request.params("token", user.msg.token);
        request.params("room_id", roomId);
        request.params("content", content);
        request.params("msg_type", "text");
        request.execute(new StringCallback() {
            @Override
            public void onSuccess(ApiResponse<String> response) {
                // The button is re-enabled before any early return, so every outcome leaves it
                // usable again.
                sendButton.setEnabled(true);
                try {
                    String body = response.body;
                    // Three guards in a row, for an empty body, an empty decrypted text and a null
                    // parse; each shows its own toast and stops.
                    if (TextUtils.isEmpty(body)) {
                        Toast.makeText(ChatRoomActivity.this, "服务器响应为空", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    String decodedBody = CryptoUtils.decrypt(body);
                    if (TextUtils.isEmpty(decodedBody)) {
                        Toast.makeText(ChatRoomActivity.this, "数据解析失败", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Gson gson = new Gson();
                    JsonObject root = gson.fromJson(decodedBody, JsonObject.class);
                    if (root == null) {
                        Toast.makeText(ChatRoomActivity.this, "响应格式错误", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // A reply without "code" is treated as -1 and takes the error branch.
                    int code = root.has("code") ? root.get("code").getAsInt() : -1;
                    if (code == 200) {
                        // The input box is cleared only when the send succeeds.
                        inputEditText.setText("");

                        JsonObject msgObj = (JsonObject) root.get("msg");
                        if (msgObj != null) {
                            ChatMessage sentMsg = parseMessage(msgObj);
                            // The server echoes the stored message. If a poll already delivered
                            // the same id it is not added twice; otherwise it is appended,
                            // recorded and raises lastMessageId like a polled message.
                            if (!seenMessageIds.contains(sentMsg.id)) {
                                messages.add(sentMsg);
                                seenMessageIds.add(sentMsg.id);
                                if (sentMsg.id > lastMessageId) lastMessageId = sentMsg.id;
                                messageAdapter.notifyItemInserted(messages.size() - 1);
                                messageList.scrollToPosition(messages.size() - 1);
                            }
                        }
                    } else {
                        String errMsg = "发送失败";
                        if (root.has("msg")) {
                            JsonElement msgObj = root.get("msg");
                            // The server's msg is shown only when it is a JsonPrimitive value; any other
                            // shape falls back to the generic "发送失败".
                            errMsg = (msgObj instanceof JsonPrimitive) ? root.get("msg").getAsString() : "发送失败";
                        }
                        Toast.makeText(ChatRoomActivity.this, errMsg, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    // Any parse failure ends in the generic send-failed toast.
                    e.printStackTrace();
                    Toast.makeText(ChatRoomActivity.this, "发送失败", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(ApiResponse<String> response) {
                sendButton.setEnabled(true);
                Toast.makeText(ChatRoomActivity.this, "发送失败", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Builds a ChatMessage from one server message object. id, uid, username, content, msg_type,
     * create_time and time_str are required, and a missing one throws to the caller. avatar is
     * optional: JsonNull, an empty string and the literal text "null" all leave the default empty
     * URL.
     */
    public final ChatMessage parseMessage(JsonObject obj) {
        ChatMessage msg = new ChatMessage();
        msg.id = obj.get("id").getAsLong();
        msg.uid = obj.get("uid").getAsInt();
        msg.username = obj.get("username").getAsString();
        msg.avatarUrl = ""; // 默认空，使用默认头像
        if (obj.has("avatar")) {
            JsonElement avatarObj = obj.get("avatar");
            if (!(avatarObj instanceof JsonNull)) {
                String avatarVal = obj.get("avatar").getAsString();
                if (avatarVal != null && !avatarVal.isEmpty() && !avatarVal.equals("null")) {
                    msg.avatarUrl = avatarVal;
                }
            }
        }
        msg.content = obj.get("content").getAsString();
        msg.msgType = obj.get("msg_type").getAsString();
        msg.createTime = obj.get("create_time").getAsLong();
        // The value is discarded, but the call still throws when the key is absent.
        obj.get("time_str").getAsString();

        // For red packets, content is itself a JSON string whose fields are copied into the
        // message.
        if ("red_packet".equals(msg.msgType)) {
            try {
                Gson gson = new Gson();
                JsonObject redPacketObj = gson.fromJson(msg.content, JsonObject.class);
                if (redPacketObj != null && redPacketObj.has("packet_id")) {
                    JsonElement packetIdObj = redPacketObj.get("packet_id");
                    if (!(packetIdObj instanceof JsonNull)) {
                        // Only a numeric packet_id is accepted. A value such as a string gets
                        // packetId 0 and status 2, and bindRedPacketStatus checks packetId first,
                        // so the packet shows as invalid. An absent packet_id leaves packetId at
                        // its default 0, which shows the same way.
                        if (redPacketObj.get("packet_id") instanceof JsonPrimitive
                                && redPacketObj.get("packet_id").getAsJsonPrimitive().isNumber()) {
                            msg.packetId = redPacketObj.get("packet_id").getAsLong();
                            Log.d("RedPacket", "解析红包消息 packet_id=" + msg.packetId + ", content=" + msg.content);
                        } else {
                            msg.packetId = 0L;
                            msg.status = 2;
                            Log.w("RedPacket", "红包packet_id无效: " + redPacketObj.get("packet_id") + ", content=" + msg.content);
                        }
                    }
                }
                // If content is empty, Gson returns null and this dereference throws; the catch
                // then marks the packet invalid.
                if (redPacketObj.has("wishes")) {
                    if (!(redPacketObj.get("wishes") instanceof JsonNull)) {
                        msg.wishes = redPacketObj.get("wishes").getAsString();
                    }
                }
                if (redPacketObj.has("total_count")) {
                    if (!(redPacketObj.get("total_count") instanceof JsonNull)) {
                        msg.totalCount = redPacketObj.get("total_count").getAsInt();
                    }
                }
                // A status present in the JSON replaces the 2 set for a bad packet_id, but
                // packetId stays 0, so the packet still renders as invalid.
                if (redPacketObj.has("status")) {
                    if (!(redPacketObj.get("status") instanceof JsonNull)) {
                        msg.status = redPacketObj.get("status").getAsInt();
                    }
                }
                if (redPacketObj.has("grabbed_count")) {
                    if (!(redPacketObj.get("grabbed_count") instanceof JsonNull)) {
                        msg.grabbedCount = redPacketObj.get("grabbed_count").getAsInt();
                    }
                }
                if (redPacketObj.has("packet_type")) {
                    if (!(redPacketObj.get("packet_type") instanceof JsonNull)) {
                        msg.packetType = redPacketObj.get("packet_type").getAsInt();
                    }
                }
                if (redPacketObj.has("is_grabbed")) {
                    if (!(redPacketObj.get("is_grabbed") instanceof JsonNull)) {
                        msg.isGrabbed = redPacketObj.get("is_grabbed").getAsBoolean();
                    }
                }
                if (redPacketObj.has("total_points")) {
                    if (!(redPacketObj.get("total_points") instanceof JsonNull)) {
                        msg.totalPoints = redPacketObj.get("total_points").getAsInt();
                    }
                }
                if (redPacketObj.has("mine_number")) {
                    if (!(redPacketObj.get("mine_number") instanceof JsonNull)) {
                        msg.mineNumber = redPacketObj.get("mine_number").getAsInt();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("RedPacket", "解析红包消息失败: " + e.getMessage() + ", content=" + msg.content);
                // 如果解析失败，标记为无效红包
                msg.packetId = 0L;
                msg.status = 2;
            }
        }

        // Image content is JSON holding image_url. For example, "up/a.jpg" becomes baseUrl +
        // "/up/a.jpg", and a value starting with "http" is kept as it is.
        if ("image".equals(msg.msgType)) {
            try {
                Gson gson = new Gson();
                JsonObject imageObj = gson.fromJson(msg.content, JsonObject.class);
                if (imageObj.has("image_url")) {
                    msg.imageUrl = imageObj.get("image_url").getAsString();
                    // Relative image paths get a "/" added between ApiConfig.baseUrl and the path. Avatar
                    // paths in loadAvatar are appended with no separator, so those must start with
                    // their own slash.
                    if (!msg.imageUrl.startsWith("http")) {
                        msg.imageUrl = ApiConfig.baseUrl + "/" + msg.imageUrl;
                    }
                }
            } catch (Exception e) {
                // On failure imageUrl stays null, and the adapter then starts no image load.
                e.printStackTrace();
            }
        }

        return msg;
    }

    /**
     * Adapter over the activity's messages list; row types come from getItemViewType, and odd
     * types reuse the own-message layout.
     */
    public class MessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Odd types inflate the self layout and even types the other layout; type 0 and any
            // unknown type fall through to a plain text row from another user.
            if (viewType == 1) {
                View view = ViewInflater.inflate(parent, R.layout.item_chat_message_self, parent, false);
                return new TextSelfViewHolder(view);
            } else if (viewType == 2) {
                View view = ViewInflater.inflate(parent, R.layout.item_chat_message_other, parent, false);
                return new RedPacketOtherViewHolder(view);
            } else if (viewType == 3) {
                View view = ViewInflater.inflate(parent, R.layout.item_chat_message_self, parent, false);
                return new RedPacketSelfViewHolder(view);
            } else if (viewType == 4) {
                View view = ViewInflater.inflate(parent, R.layout.item_chat_message_other, parent, false);
                return new ImageOtherViewHolder(view);
            } else if (viewType == 5) {
                View view = ViewInflater.inflate(parent, R.layout.item_chat_message_self, parent, false);
                return new ImageSelfViewHolder(view);
            } else {
                View view = ViewInflater.inflate(parent, R.layout.item_chat_message_other, parent, false);
                return new TextOtherViewHolder(view);
            }
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ChatMessage msg = messages.get(position);

            // 与上一条消息间隔超过5分钟才显示时间
            boolean showTime = true;
            if (position != 0) {
                // createTime is in seconds. With 1000 and 1290 the gap is 290, so the time is
                // hidden; with 1000 and 1301 it is shown. Position 0 always shows its time.
                long timeDiff = messages.get(position).createTime - messages.get(position - 1).createTime;
                if (timeDiff <= 300) {
                    showTime = false;
                }
            }

            if (holder instanceof TextSelfViewHolder) {
                TextSelfViewHolder selfHolder = (TextSelfViewHolder) holder;
                selfHolder.contentView.setText(msg.content);
                selfHolder.timeView.setVisibility(showTime ? View.VISIBLE : View.GONE);
                if (showTime) {
                    selfHolder.timeView.setText(formatTime(msg.createTime));
                }
                loadAvatar(selfHolder.avatarView, msg.avatarUrl);

            } else if (holder instanceof TextOtherViewHolder) {
                TextOtherViewHolder otherHolder = (TextOtherViewHolder) holder;
                otherHolder.usernameView.setText(msg.username);
                otherHolder.contentView.setText(msg.content);
                otherHolder.timeView.setVisibility(showTime ? View.VISIBLE : View.GONE);
                if (showTime) {
                    otherHolder.timeView.setText(formatTime(msg.createTime));
                }
                loadAvatar(otherHolder.avatarView, msg.avatarUrl);

            } else if (holder instanceof RedPacketSelfViewHolder) {
                RedPacketSelfViewHolder redH = (RedPacketSelfViewHolder) holder;
                redH.timeView.setVisibility(showTime ? View.VISIBLE : View.GONE);
                if (showTime) {
                    redH.timeView.setText(formatTime(msg.createTime));
                }
                loadAvatar(redH.avatarView, msg.avatarUrl);
                // The text bubble is hidden and the packet card shown; a holder is only reused for
                // the same view type, so these settings stay consistent.
                redH.contentView.setVisibility(View.GONE);
                redH.packetView.setVisibility(View.VISIBLE);
                // Missing wishes fall back to a default greeting, and packet type 1 adds a bomb
                // prefix.
                String wishes = msg.wishes != null ? msg.wishes : "恭喜发财，大吉大利";
                if (msg.packetType == 1) {
                    wishes = "💣 " + wishes;
                }
                redH.wishesView.setText(wishes);
                // Label examples: type 1 with 100 points and mine number 7 gives "💣 100积分 雷:7";
                // with mine number 0 it gives "💣 100积分"; type 0 with 0 points gives just "积分红包".
                if (msg.packetType == 1) {
                    if (msg.mineNumber > 0) {
                        redH.typeView.setText("💣 " + msg.totalPoints + "积分 雷:" + msg.mineNumber);
                    } else {
                        redH.typeView.setText("💣 " + msg.totalPoints + "积分");
                    }
                } else {
                    if (msg.totalPoints > 0) {
                        redH.typeView.setText(msg.totalPoints + "积分红包");
                    } else {
                        redH.typeView.setText("积分红包");
                    }
                }
                bindRedPacketStatus(redH.packetView, redH.statusView, redH.tagView, msg);
                // Own packets get OwnMessageClickListener with a flag of 1; other users' packets
                // below get OtherMessageClickListener with 0.
                redH.packetView.setOnClickListener(new OwnMessageClickListener(this, msg, 1));

            } else if (holder instanceof RedPacketOtherViewHolder) {
                RedPacketOtherViewHolder redH = (RedPacketOtherViewHolder) holder;
                redH.usernameView.setText(msg.username);
                redH.timeView.setVisibility(showTime ? View.VISIBLE : View.GONE);
                if (showTime) {
                    redH.timeView.setText(formatTime(msg.createTime));
                }
                loadAvatar(redH.avatarView, msg.avatarUrl);
                redH.contentView.setVisibility(View.GONE);
                redH.packetView.setVisibility(View.VISIBLE);
                String wishes = msg.wishes != null ? msg.wishes : "恭喜发财，大吉大利";
                if (msg.packetType == 1) {
                    wishes = "💣 " + wishes;
                }
                redH.wishesView.setText(wishes);
                if (msg.packetType == 1) {
                    if (msg.mineNumber > 0) {
                        redH.typeView.setText("💣 " + msg.totalPoints + "积分 雷:" + msg.mineNumber);
                    } else {
                        redH.typeView.setText("💣 " + msg.totalPoints + "积分");
                    }
                } else {
                    if (msg.totalPoints > 0) {
                        redH.typeView.setText(msg.totalPoints + "积分红包");
                    } else {
                        redH.typeView.setText("积分红包");
                    }
                }
                bindRedPacketStatus(redH.packetView, redH.statusView, redH.tagView, msg);
                redH.packetView.setOnClickListener(new OtherMessageClickListener(this, msg, 0));

            } else if (holder instanceof ImageSelfViewHolder) {
                ImageSelfViewHolder imgH = (ImageSelfViewHolder) holder;
                imgH.timeView.setVisibility(showTime ? View.VISIBLE : View.GONE);
                if (showTime) {
                    imgH.timeView.setText(formatTime(msg.createTime));
                }
                loadAvatar(imgH.avatarView, msg.avatarUrl);
                imgH.contentView.setVisibility(View.GONE);
                imgH.sentImageView.setVisibility(View.VISIBLE);
                // An empty URL starts no load at all; a failed load shows the photo placeholder.
                if (!TextUtils.isEmpty(msg.imageUrl)) {
                    RequestCreator pic = Picasso.get().load(msg.imageUrl);
                    pic.placeholder(R.drawable.ic_photo);
                    pic.error(R.drawable.ic_photo);
                    pic.into(imgH.sentImageView, null);
                }
                imgH.sentImageView.setOnClickListener(new OwnMessageClickListener(this, msg, 0));

            } else if (holder instanceof ImageOtherViewHolder) {
                ImageOtherViewHolder imgH = (ImageOtherViewHolder) holder;
                imgH.usernameView.setText(msg.username);
                imgH.timeView.setVisibility(showTime ? View.VISIBLE : View.GONE);
                if (showTime) {
                    imgH.timeView.setText(formatTime(msg.createTime));
                }
                loadAvatar(imgH.avatarView, msg.avatarUrl);
                imgH.contentView.setVisibility(View.GONE);
                imgH.sentImageView.setVisibility(View.VISIBLE);
                if (!TextUtils.isEmpty(msg.imageUrl)) {
                    RequestCreator pic = Picasso.get().load(msg.imageUrl);
                    pic.placeholder(R.drawable.ic_photo);
                    pic.error(R.drawable.ic_photo);
                    pic.into(imgH.sentImageView, null);
                }
                imgH.sentImageView.setOnClickListener(new OtherMessageClickListener(this, msg, 1));
            }
        }

        /**
         * Picks the card's look in strict priority: invalid id, grabbed by this user, all taken
         * (status 1), expired (status 2), partly taken, untouched. For example, grabbedCount 3 of
         * 5 with status 0 shows the tag "3/5", while 5 of 5 with status still 0 falls to the last
         * branch with no tag.
         */
        public final void bindRedPacketStatus(View packetView, TextView statusView, TextView tagView, ChatMessage msg) {
            // The background goes on the inner redPacketContainer when the card has one, otherwise
            // on the card itself.
            View container = packetView.findViewById(R.id.redPacketContainer);
            if (container != null) {
                packetView = container;
            }

            if (msg.packetId <= 0) {
                packetView.setBackgroundResource(R.drawable.shape_red_packet_grabbed);
                statusView.setText("红包无效");
                tagView.setVisibility(View.VISIBLE);
                tagView.setText("无效");
                return;
            }
            if (msg.isGrabbed) {
                packetView.setBackgroundResource(R.drawable.shape_red_packet_grabbed);
                statusView.setText("已领取");
                tagView.setVisibility(View.VISIBLE);
                tagView.setText("已领取");
            } else if (msg.status == 1) {
                packetView.setBackgroundResource(R.drawable.shape_red_packet_grabbed);
                statusView.setText("已抢完");
                tagView.setVisibility(View.VISIBLE);
                tagView.setText("已抢完");
            } else if (msg.status == 2) {
                packetView.setBackgroundResource(R.drawable.shape_red_packet_grabbed);
                statusView.setText("已过期");
                tagView.setVisibility(View.VISIBLE);
                tagView.setText("已过期");
            } else if (msg.grabbedCount > 0 && msg.grabbedCount < msg.totalCount) {
                packetView.setBackgroundResource(R.drawable.shape_red_packet_bg);
                statusView.setText("领取红包");
                tagView.setVisibility(View.VISIBLE);
                tagView.setText(msg.grabbedCount + "/" + msg.totalCount);
            } else {
                packetView.setBackgroundResource(R.drawable.shape_red_packet_bg);
                statusView.setText("领取红包");
                tagView.setVisibility(View.GONE);
            }
        }

        /**
         * Relative avatar paths are appended to ApiConfig.baseUrl without a separator. An empty path shows the
         * default avatar without a network load.
         */
        public final void loadAvatar(ImageView imageView, String avatarUrl) {
            if (!TextUtils.isEmpty(avatarUrl)) {
                String fullAvatarUrl = avatarUrl;
                if (!avatarUrl.startsWith("http")) {
                    fullAvatarUrl = ApiConfig.baseUrl + avatarUrl;
                }
                RequestCreator avatarRequest = Picasso.get().load(fullAvatarUrl);
                avatarRequest.placeholder(R.drawable.ic_default_avatar);
                avatarRequest.error(R.drawable.ic_default_avatar);
                // Avatars are shown cropped to a circle.
                avatarRequest.transform(new CircleTransformation());
                avatarRequest.into(imageView, null);
            } else {
                imageView.setImageResource(R.drawable.ic_default_avatar);
            }
        }

        /**
         * Timestamps are in seconds, so they are scaled to milliseconds before formatting. The
         * format has month, day, hour and minute in the device time zone, with no year; a new
         * formatter is made on each call.
         */
        public final String formatTime(long timestamp) {
            SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault());
            return sdf.format(new Date(timestamp * 1000));
        }

        /**
         * Shows the image full screen on a black background; a null or empty URL opens nothing,
         * and taps on the image go to PreviewTapListener.
         */
        public final void showImagePreview(String imageUrl) {
            if (TextUtils.isEmpty(imageUrl)) return;
            Dialog dialog = new Dialog(ChatRoomActivity.this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            ImageView imageView = new ImageView(ChatRoomActivity.this);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setBackgroundColor(Color.BLACK);
            Picasso.get().load(imageUrl).into(imageView, null);
            dialog.setContentView(imageView);
            imageView.setOnClickListener(new PreviewTapListener(dialog, 1));
            dialog.show();
        }

        @Override
        public int getItemCount() {
            return messages.size();
        }

        // 0/1 文本，2/3 红包，4/5 图片；奇数为自己发送
        @Override
        public int getItemViewType(int position) {
            // A message counts as the user's own when its uid equals myUserId.
            ChatMessage msg = messages.get(position);
            boolean isSelf = msg.uid == myUserId;
            if ("red_packet".equals(msg.msgType)) {
                return isSelf ? 3 : 2;
            }
            if ("image".equals(msg.msgType)) {
                return isSelf ? 5 : 4;
            }
            return isSelf ? 1 : 0;
        }

        /**
         * Plain text row holder that only looks up the views of the self layout.
         */
        public class TextSelfViewHolder extends RecyclerView.ViewHolder {
            public ImageView avatarView;
            public TextView contentView;
            public TextView timeView;

            public TextSelfViewHolder(@NonNull View itemView) {
                super(itemView);
                avatarView = itemView.findViewById(R.id.ivAvatar);
                contentView = itemView.findViewById(R.id.tvContent);
                timeView = itemView.findViewById(R.id.tvTime);
            }
        }

        public class TextOtherViewHolder extends RecyclerView.ViewHolder {
            public ImageView avatarView;
            public TextView usernameView;
            public TextView contentView;
            public TextView timeView;

            public TextOtherViewHolder(@NonNull View itemView) {
                super(itemView);
                avatarView = itemView.findViewById(R.id.ivAvatar);
                usernameView = itemView.findViewById(R.id.tvUsername);
                contentView = itemView.findViewById(R.id.tvContent);
                timeView = itemView.findViewById(R.id.tvTime);
            }
        }

        /**
         * Holder for own red-packet rows: it inflates item_chat_red_packet into tvContent's
         * parent, at tvContent's index, so the card sits just before the text bubble. This runs
         * once per holder, so rebinding never adds a second card. tvContent's parent must be a
         * ViewGroup.
         */
        public class RedPacketSelfViewHolder extends RecyclerView.ViewHolder {
            public ImageView avatarView;
            public TextView contentView;
            public TextView timeView;
            public View packetView;
            public TextView wishesView;
            public TextView statusView;
            public TextView tagView;
            public TextView typeView;

            public RedPacketSelfViewHolder(@NonNull View itemView) {
                super(itemView);
                avatarView = itemView.findViewById(R.id.ivAvatar);
                contentView = itemView.findViewById(R.id.tvContent);
                timeView = itemView.findViewById(R.id.tvTime);
                ViewGroup bubbleContainer = (ViewGroup) contentView.getParent();
                packetView = LayoutInflater.from(itemView.getContext()).inflate(R.layout.item_chat_red_packet, bubbleContainer, false);
                bubbleContainer.addView(packetView, bubbleContainer.indexOfChild(contentView));
                wishesView = packetView.findViewById(R.id.tvRedPacketWishes);
                statusView = packetView.findViewById(R.id.tvRedPacketStatus);
                tagView = packetView.findViewById(R.id.tvRedPacketTag);
                typeView = packetView.findViewById(R.id.tvRedPacketType);
            }
        }

        /**
         * Holder for own image rows: it adds an ImageView limited to 500x500 px ahead of
         * tvContent, and adjustViewBounds keeps the image's aspect ratio within that box. The
         * layout params are LinearLayout params.
         */
        public class ImageSelfViewHolder extends RecyclerView.ViewHolder {
            public ImageView avatarView;
            public TextView contentView;
            public TextView timeView;
            public ImageView sentImageView;

            public ImageSelfViewHolder(@NonNull View itemView) {
                super(itemView);
                avatarView = itemView.findViewById(R.id.ivAvatar);
                contentView = itemView.findViewById(R.id.tvContent);
                timeView = itemView.findViewById(R.id.tvTime);
                ViewGroup bubbleContainer = (ViewGroup) contentView.getParent();
                sentImageView = new ImageView(itemView.getContext());
                sentImageView.setAdjustViewBounds(true);
                sentImageView.setMaxWidth(500);
                sentImageView.setMaxHeight(500);
                sentImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                LinearLayout.LayoutParams imgParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                imgParams.setMargins(0, 0, 0, 0);
                sentImageView.setLayoutParams(imgParams);
                bubbleContainer.addView(sentImageView, bubbleContainer.indexOfChild(contentView));
            }
        }

        /**
         * Same image slot as ImageSelfViewHolder, plus the sender's name view of the other-user
         * layout.
         */
        public class ImageOtherViewHolder extends RecyclerView.ViewHolder {
            public ImageView avatarView;
            public TextView usernameView;
            public TextView contentView;
            public TextView timeView;
            public ImageView sentImageView;

            public ImageOtherViewHolder(@NonNull View itemView) {
                super(itemView);
                avatarView = itemView.findViewById(R.id.ivAvatar);
                usernameView = itemView.findViewById(R.id.tvUsername);
                contentView = itemView.findViewById(R.id.tvContent);
                timeView = itemView.findViewById(R.id.tvTime);
                ViewGroup bubbleContainer = (ViewGroup) contentView.getParent();
                sentImageView = new ImageView(itemView.getContext());
                sentImageView.setAdjustViewBounds(true);
                sentImageView.setMaxWidth(500);
                sentImageView.setMaxHeight(500);
                sentImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                LinearLayout.LayoutParams imgParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                imgParams.setMargins(0, 0, 0, 0);
                sentImageView.setLayoutParams(imgParams);
                bubbleContainer.addView(sentImageView, bubbleContainer.indexOfChild(contentView));
            }
        }

        /**
         * Same card injection as RedPacketSelfViewHolder, inside the other-user layout with a name
         * view.
         */
        public class RedPacketOtherViewHolder extends RecyclerView.ViewHolder {
            public ImageView avatarView;
            public TextView usernameView;
            public TextView contentView;
            public TextView timeView;
            public View packetView;
            public TextView wishesView;
            public TextView statusView;
            public TextView tagView;
            public TextView typeView;

            public RedPacketOtherViewHolder(@NonNull View itemView) {
                super(itemView);
                avatarView = itemView.findViewById(R.id.ivAvatar);
                usernameView = itemView.findViewById(R.id.tvUsername);
                contentView = itemView.findViewById(R.id.tvContent);
                timeView = itemView.findViewById(R.id.tvTime);
                ViewGroup bubbleContainer = (ViewGroup) contentView.getParent();
                packetView = LayoutInflater.from(itemView.getContext()).inflate(R.layout.item_chat_red_packet, bubbleContainer, false);
                bubbleContainer.addView(packetView, bubbleContainer.indexOfChild(contentView));
                wishesView = packetView.findViewById(R.id.tvRedPacketWishes);
                statusView = packetView.findViewById(R.id.tvRedPacketStatus);
                tagView = packetView.findViewById(R.id.tvRedPacketTag);
                typeView = packetView.findViewById(R.id.tvRedPacketType);
            }
        }
    }

    /**
     * Flat message record. The red-packet fields are filled only for red_packet messages and
     * imageUrl only for image ones; createTime is in epoch seconds.
     */
    public static class ChatMessage {
        public long id;
        public int uid;
        public String username;
        public String avatarUrl;
        public String content;
        public String msgType;
        public long createTime;
        public long packetId;
        public String wishes;
        public int totalCount;
        /**
         * Rendered as 1 for all taken and 2 for expired; parseMessage also sets 2 on invalid
         * packets.
         */
        public int status;
        public int grabbedCount;
        public int packetType;
        public boolean isGrabbed;
        public int totalPoints;
        public int mineNumber;
        public String imageUrl;
    }

    /**
     * Writes the text and myPoints together; the text is skipped while pointsView is still unset.
     */
    public static void updatePoints(ChatRoomActivity ctx, int fen) {
        if (ctx.pointsView != null) {
            ctx.pointsView.setText(String.valueOf(fen));
        }
        ctx.myPoints = fen;
    }

    /**
     * Checks run in order: a stored token, then packetId above 0. A packet that is finished
     * (status 1 or 2) or already grabbed skips the open dialog and goes straight to
     * fetchRedPacketDetail; only an open, ungrabbed packet shows this dialog.
     */
    public static void showRedPacketDialog(ChatRoomActivity ctx, long packetId, String senderName, String senderAvatar, String wishes, int packetType, int status, boolean isGrabbed) {
        ReUserBean user = UserService.getUser("");
        if (user == null || user.msg == null || user.msg.token == null) {
            Toast.makeText(ctx, "请先登录", Toast.LENGTH_SHORT).show();
            return;
        }
        if (packetId <= 0) {
            Toast.makeText(ctx, "红包无效或已过期", Toast.LENGTH_SHORT).show();
            return;
        }
        if (status == 1 || status == 2 || isGrabbed) {
            ctx.fetchRedPacketDetail(packetId, user.msg.token);
            return;
        }
        final Dialog dialog = new Dialog(ctx);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_open_red_packet);
        dialog.setCancelable(true);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            WindowManager.LayoutParams params = window.getAttributes();
            // 85% of the screen width, centred.
            params.width = (int) (ctx.getResources().getDisplayMetrics().widthPixels * 0.85);
            params.gravity = android.view.Gravity.CENTER;
            window.setAttributes(params);
        }
        ImageView avatarImage = dialog.findViewById(R.id.ivSenderAvatar);
        TextView nameText = dialog.findViewById(R.id.tvSenderName);
        TextView wishesText = dialog.findViewById(R.id.tvWishes);
        ImageView openBtn = dialog.findViewById(R.id.btnOpen);
        TextView viewDetailBtn = dialog.findViewById(R.id.tvViewDetail);
        View closeBtn = dialog.findViewById(R.id.btnClose);
        nameText.setText(senderName);
        wishesText.setText(wishes);
        // Without an avatar URL the layout's own image stays; a relative path is appended to
        // baseUrl with no separator.
        if (!TextUtils.isEmpty(senderAvatar)) {
            String fullAvatarUrl = senderAvatar;
            if (!senderAvatar.startsWith("http")) {
                fullAvatarUrl = ApiConfig.baseUrl + senderAvatar;
            }
            RequestCreator pic = Picasso.get().load(fullAvatarUrl);
            pic.placeholder(R.drawable.ic_default_avatar);
            pic.error(R.drawable.ic_default_avatar);
            pic.transform(new CircleTransformation());
            pic.into(avatarImage, null);
        }
        // The close button is optional in the layout.
        if (closeBtn != null) {
            closeBtn.setOnClickListener(new CloseButtonListener(dialog, 0));
        }
        // Type 1 overwrites the wishes text set above with a bomb-prefixed version.
        if (packetType == 1) {
            wishesText.setText("💣 " + wishes);
        }
        // The open and detail buttons both receive the dialog, the packet id and the user.
        openBtn.setOnClickListener(new OpenPacketClickListener(ctx, dialog, packetType, packetId, user));
        viewDetailBtn.setOnClickListener(new PacketDetailClickListener(ctx, dialog, packetId, user));
        dialog.show();
    }

    /**
     * Empty bodies, empty decrypted text and unparseable replies return silently; a code other
     * than 200 or any exception shows a failure toast, and a network error shows its own toast. On
     * success the msg object goes to showRedPacketDetail.
     */
    public final void fetchRedPacketDetail(long packetId, String token) {
        Log.d("RedPacket", "获取红包详情 packet_id=" + packetId);
        String url = ApiConfig.baseUrl + "/api.php?act=red_packet_detail&app=" + ApiConfig.appId;
        ApiRequest<String> request = new ApiRequest<>(url);
        request.params("token", token);
        request.params("packet_id", String.valueOf(packetId));
        request.execute(new StringCallback() {
            @Override
            public void onSuccess(ApiResponse<String> response) {
                try {
                    String body = response.body;
                    if (TextUtils.isEmpty(body)) return;
                    String decodedBody = CryptoUtils.decrypt(body);
                    if (TextUtils.isEmpty(decodedBody)) return;
                    Gson gson = new Gson();
                    JsonObject root = gson.fromJson(decodedBody, JsonObject.class);
                    if (root == null) return;
                    int code = root.has("code") ? root.get("code").getAsInt() : -1;
                    if (code == 200) {
                        JsonObject msgObj = (JsonObject) root.get("msg");
                        if (msgObj != null) {
                            showRedPacketDetail(ChatRoomActivity.this, msgObj);
                        }
                    } else {
                        Toast.makeText(ChatRoomActivity.this, "获取详情失败", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(ChatRoomActivity.this, "获取详情失败", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(ApiResponse<String> response) {
                Toast.makeText(ChatRoomActivity.this, "网络错误", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Needs sender_name, wishes, my_points, grabbed_count, total_count, grabbed_points,
     * sender_avatar and records; a missing one throws into fetchRedPacketDetail's catch, and the
     * dialog is then never shown. In each record, username, points, is_best and time_str are
     * required, while uid, avatar, hit_mine and penalty are optional.
     */
    public static void showRedPacketDetail(ChatRoomActivity ctx, JsonObject obj) {
        final Dialog dialog = new Dialog(ctx);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_red_packet_detail);
        dialog.setCancelable(true);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = (int) (ctx.getResources().getDisplayMetrics().widthPixels * 0.9);
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(params);
        }
        ImageView avatarImage = dialog.findViewById(R.id.ivSenderAvatar);
        TextView senderNameText = dialog.findViewById(R.id.tvSenderName);
        TextView wishesText = dialog.findViewById(R.id.tvWishes);
        TextView myPointsText = dialog.findViewById(R.id.tvMyPoints);
        TextView recordTitleText = dialog.findViewById(R.id.tvRecordTitle);
        RecyclerView recordRecycler = dialog.findViewById(R.id.recyclerRecords);
        ImageView closeBtn = dialog.findViewById(R.id.btnClose);
        String senderName = obj.get("sender_name").getAsString();
        senderNameText.setText(senderName + "的红包");
        wishesText.setText(obj.get("wishes").getAsString());
        myPointsText.setText(String.valueOf(obj.get("my_points").getAsInt()));
        int grabbedCount = obj.get("grabbed_count").getAsInt();
        int totalCount = obj.get("total_count").getAsInt();
        int grabbedPoints = obj.get("grabbed_points").getAsInt();
        // For example, 3 of 5 taken for 120 points reads "已领取 3/5 个，共 120 积分".
        recordTitleText.setText("已领取 " + grabbedCount + "/" + totalCount + " 个，共 " + grabbedPoints + " 积分");
        String avatarUrl = obj.get("sender_avatar").getAsString();
        if (!TextUtils.isEmpty(avatarUrl)) {
            String fullAvatarUrl = avatarUrl;
            if (!avatarUrl.startsWith("http")) {
                fullAvatarUrl = ApiConfig.baseUrl + avatarUrl;
            }
            RequestCreator pic = Picasso.get().load(fullAvatarUrl);
            pic.placeholder(R.drawable.ic_default_avatar);
            pic.error(R.drawable.ic_default_avatar);
            pic.transform(new CircleTransformation());
            pic.into(avatarImage, null);
        }
        JsonArray recordsArray = (JsonArray) obj.get("records");
        List<RecordItem> records = new ArrayList<>();
        for (int i = 0; i < recordsArray.size(); i++) {
            JsonObject recObj = recordsArray.get(i).getAsJsonObject();
            RecordItem item = new RecordItem();
            // A missing uid becomes 0, which RecordAdapter treats as the no-payout, default-avatar
            // case.
            item.uid = recObj.has("uid") ? recObj.get("uid").getAsInt() : 0;
            item.username = recObj.get("username").getAsString();
            item.avatarUrl = "";
            if (recObj.has("avatar")) {
                JsonElement avatarObj = recObj.get("avatar");
                if (!(avatarObj instanceof JsonNull)) {
                    item.avatarUrl = recObj.get("avatar").getAsString();
                }
            }
            item.points = recObj.get("points").getAsInt();
            item.isBest = recObj.get("is_best").getAsBoolean();
            // A missing hit_mine counts as false.
            item.hitMine = recObj.has("hit_mine") && recObj.get("hit_mine").getAsBoolean();
            item.penalty = recObj.has("penalty") ? recObj.get("penalty").getAsInt() : 0;
            item.timeText = recObj.get("time_str").getAsString();
            records.add(item);
        }
        recordRecycler.setLayoutManager(new LinearLayoutManager(ctx));
        recordRecycler.setAdapter(ctx.new RecordAdapter(records));
        // The list is capped at 300 dp in pixels; at density 2.75 that is 825 px. The cap is
        // posted so it runs after the view is laid out.
        int maxHeight = (int) (300 * ctx.getResources().getDisplayMetrics().density);
        recordRecycler.post(new MaxHeightTask(recordRecycler, maxHeight));
        closeBtn.setOnClickListener(new y1(dialog));
        dialog.show();
    }

    /**
     * One grab record shown in the detail dialog; uid 0 marks an entry that RecordAdapter draws
     * without payout and with the default avatar.
     */
    public static class RecordItem {
        public int uid;
        public String username;
        public String avatarUrl;
        public int points;
        public boolean isBest;
        public boolean hitMine;
        public int penalty;
        public String timeText;
    }

    /**
     * Renders grab records. A mine hit shows grey "不赔付" when uid is 0, red "赔付-N" when penalty is
     * positive, and no penalty text otherwise. For example, uid 12 with a mine hit and penalty 30
     * shows "赔付-30".
     */
    public class RecordAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public List<RecordItem> records;

        public RecordAdapter(List<RecordItem> records) {
            this.records = records;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = ViewInflater.inflate(parent, R.layout.item_red_packet_record, parent, false);
            return new RecordViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            RecordViewHolder h = (RecordViewHolder) holder;
            RecordItem item = records.get(position);
            h.nameView.setText(item.username);
            // Points are always shown with a plus sign.
            h.pointsView.setText("+" + item.points);
            h.timeView.setText(item.timeText);
            h.bestLuckView.setVisibility(item.isBest ? View.VISIBLE : View.GONE);
            if (item.hitMine) {
                h.hitMineView.setVisibility(View.VISIBLE);
                if (item.uid == 0) {
                    h.penaltyView.setVisibility(View.VISIBLE);
                    h.penaltyView.setText("不赔付");
                    h.penaltyView.setTextColor(0xFF999999);
                } else if (item.penalty > 0) {
                    h.penaltyView.setVisibility(View.VISIBLE);
                    h.penaltyView.setText("赔付-" + item.penalty);
                    h.penaltyView.setTextColor(0xFFFF4444);
                } else {
                    h.penaltyView.setVisibility(View.GONE);
                }
            } else {
                h.hitMineView.setVisibility(View.GONE);
                h.penaltyView.setVisibility(View.GONE);
            }
            // uid 0, the avatar value "robot" or that exact username all show the default avatar
            // without a network load.
            if (item.uid == 0 || "robot".equals(item.avatarUrl) || "盒子机器人".equals(item.username)) {
                h.avatarView.setImageResource(R.drawable.ic_default_avatar);
            } else if (!TextUtils.isEmpty(item.avatarUrl)) {
                String fullAvatarUrl = item.avatarUrl;
                if (!item.avatarUrl.startsWith("http")) {
                    fullAvatarUrl = ApiConfig.baseUrl + item.avatarUrl;
                }
                RequestCreator pic = Picasso.get().load(fullAvatarUrl);
                pic.placeholder(R.drawable.ic_default_avatar);
                pic.error(R.drawable.ic_default_avatar);
                pic.transform(new CircleTransformation());
                pic.into(h.avatarView, null);
            } else {
                h.avatarView.setImageResource(R.drawable.ic_default_avatar);
            }
        }

        @Override
        public int getItemCount() {
            return records.size();
        }

        public class RecordViewHolder extends RecyclerView.ViewHolder {
            public ImageView avatarView;
            public TextView nameView;
            public TextView timeView;
            public TextView pointsView;
            public TextView bestLuckView;
            public TextView hitMineView;
            public TextView penaltyView;

            public RecordViewHolder(@NonNull View itemView) {
                super(itemView);
                avatarView = itemView.findViewById(R.id.ivAvatar);
                nameView = itemView.findViewById(R.id.tvName);
                timeView = itemView.findViewById(R.id.tvTime);
                pointsView = itemView.findViewById(R.id.tvPoints);
                bestLuckView = itemView.findViewById(R.id.tvBestLuck);
                hitMineView = itemView.findViewById(R.id.tvHitMine);
                penaltyView = itemView.findViewById(R.id.tvPenalty);
            }
        }
    }

    /**
     * Points history rows built fully in code, without an XML layout. changeType 1 shows a green
     * "+N" and any other type a red "-N", so points holds the amount and changeType its sign. For
     * example, type 2 with 50 points reads "-50".
     */
    public class PointsDetailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public List<PointsDetailItem> items;

        public PointsDetailAdapter(List<PointsDetailItem> items) {
            this.items = items;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            PointsDetailViewHolder h = (PointsDetailViewHolder) holder;
            PointsDetailItem item = items.get(position);
            h.titleView.setText(item.title);
            h.timeView.setText(item.time);
            if (!TextUtils.isEmpty(item.remark)) {
                h.remarkView.setText(item.remark);
                h.remarkView.setVisibility(View.VISIBLE);
            } else {
                h.remarkView.setVisibility(View.GONE);
            }
            // 类型 1 为收入，其余为支出
            if (item.changeType == 1) {
                h.amountView.setText("+" + item.points);
                h.amountView.setTextColor(0xFF4CAF50);
            } else {
                h.amountView.setText("-" + item.points);
                h.amountView.setTextColor(0xFFF44336);
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LinearLayout layout = new LinearLayout(parent.getContext());
            layout.setOrientation(LinearLayout.HORIZONTAL);
            layout.setGravity(android.view.Gravity.CENTER_VERTICAL);
            // Padding is given in raw pixels, not dp.
            layout.setPadding(24, 24, 24, 24);
            layout.setLayoutParams(new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new PointsDetailViewHolder(layout);
        }

        /**
         * The text column gets width 0 and weight 1, so it takes all free width and pushes
         * amountView to the right edge.
         */
        public class PointsDetailViewHolder extends RecyclerView.ViewHolder {
            public LinearLayout root;
            public TextView titleView;
            public TextView remarkView;
            public TextView timeView;
            public TextView amountView;

            public PointsDetailViewHolder(@NonNull View itemView) {
                super(itemView);
                root = (LinearLayout) itemView;
                LinearLayout textColumn = new LinearLayout(itemView.getContext());
                textColumn.setOrientation(LinearLayout.VERTICAL);
                textColumn.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
                titleView = new TextView(itemView.getContext());
                titleView.setTextSize(14);
                titleView.setTextColor(getResources().getColor(R.color.mobile_text_primary));
                textColumn.addView(titleView);
                remarkView = new TextView(itemView.getContext());
                remarkView.setTextSize(12);
                remarkView.setTextColor(getResources().getColor(R.color.mobile_text_hint));
                remarkView.setVisibility(View.GONE);
                textColumn.addView(remarkView);
                timeView = new TextView(itemView.getContext());
                timeView.setTextSize(11);
                timeView.setTextColor(getResources().getColor(R.color.mobile_text_hint));
                LinearLayout.LayoutParams timeParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                timeParams.topMargin = 4;
                timeView.setLayoutParams(timeParams);
                textColumn.addView(timeView);
                root.addView(textColumn);
                amountView = new TextView(itemView.getContext());
                amountView.setTextSize(16);
                amountView.setTypeface(null, android.graphics.Typeface.BOLD);
                root.addView(amountView);
            }
        }
    }

    /**
     * One points history entry; changeType decides whether points is shown as income or spending.
     */
    public static class PointsDetailItem {
        public String title;
        public int points;
        public int changeType;
        public String time;
        public String remark;

        public PointsDetailItem() {}
    }

    /**
     * Adds a red packet this user has just sent. If the id is already known, only a zero
     * mineNumber on that entry is filled in, followed by a full refresh; for example, an entry
     * polled with mine number 0 and a call with 7 becomes 7. Otherwise the message is built
     * locally from the stored user's name and picture, falling back to "我", and appended as open
     * and ungrabbed.
     */
    public static void addRedPacketMessage(ChatRoomActivity ctx, long messageId, long packetId, String wishes, int totalPoints, int totalCount, int packetType, int mineNumber) {
        if (ctx.seenMessageIds.contains(messageId)) {
            if (mineNumber > 0) {
                for (ChatMessage msg : ctx.messages) {
                    if (msg.id == messageId && msg.mineNumber == 0) {
                        msg.mineNumber = mineNumber;
                        ctx.messageAdapter.notifyDataSetChanged();
                        break;
                    }
                }
            }
            return;
        }
        String username = "我";
        String avatarUrl = "";
        ReUserBean user = UserService.getUser("");
        if (user != null && user.msg != null && user.msg.info != null) {
            username = user.msg.info.name != null && !user.msg.info.name.isEmpty() ? user.msg.info.name : "我";
            avatarUrl = user.msg.info.pic != null ? user.msg.info.pic : "";
        }
        ChatMessage msg = new ChatMessage();
        msg.id = messageId;
        msg.uid = ctx.myUserId;
        msg.username = username;
        msg.avatarUrl = avatarUrl;
        msg.msgType = "red_packet";
        // The device clock in seconds, the same unit as the server's create_time.
        msg.createTime = System.currentTimeMillis() / 1000;
        msg.packetId = packetId;
        msg.wishes = wishes;
        msg.totalCount = totalCount;
        msg.status = 0;
        msg.grabbedCount = 0;
        msg.packetType = packetType;
        msg.totalPoints = totalPoints;
        msg.mineNumber = mineNumber;
        msg.isGrabbed = false;
        ctx.seenMessageIds.add(messageId);
        ctx.messages.add(msg);
        ctx.messageAdapter.notifyItemInserted(ctx.messages.size() - 1);
        ctx.messageList.scrollToPosition(ctx.messages.size() - 1);
    }

    /**
     * Updates only the first message with this packetId. With remain_count present, grabbedCount
     * becomes totalCount minus the remainder, for example 5 - 2 = 3, and a remainder of 0 sets
     * status 1. The row refresh goes through the main handler with ChatRoomUpdateTask (index, 1).
     */
    public static void updateRedPacketState(ChatRoomActivity ctx, long packetId, boolean isGrabbed, JsonObject obj) {
        for (int i = 0; i < ctx.messages.size(); i++) {
            ChatMessage msg = ctx.messages.get(i);
            if (msg.packetId == packetId) {
                msg.isGrabbed = isGrabbed;
                if (obj != null && obj.has("remain_count")) {
                    int remainCount = obj.get("remain_count").getAsInt();
                    msg.grabbedCount = msg.totalCount - remainCount;
                    if (remainCount == 0) msg.status = 1;
                }
                ctx.handler.post(new ChatRoomUpdateTask(ctx, i, 1));
                break;
            }
        }
    }

    /**
     * Resets the panel, its flag and the more button's rotation together.
     */
    public final void hideMorePanel() {
        morePanel.setVisibility(View.GONE);
        morePanelOpen = false;
        moreButton.setRotation(0);
    }

    public final void hideEmojiPanel() {
        emojiPanel.setVisibility(View.GONE);
        emojiPanelVisible = false;
    }

    public final void updateCategoryHighlight() {
        for (int i = 0; i < categoryViews.length; i++) {
            if (i == selectedCategory) {
                categoryViews[i].setBackgroundColor(0x20000000); // 半透明黑色背景
            } else {
                categoryViews[i].setBackgroundColor(Color.TRANSPARENT); // 透明背景
            }
        }
    }

    /**
     * redPacketSoundId stays 0 unless the raw sound resource exists; soundLoaded gates playback in
     * playNotificationSound.
     */
    public SoundPool soundPool;
    public int redPacketSoundId = 0;
    public boolean soundLoaded = false;

    /**
     * Plays the custom sound only when the pool exists, the load has finished and an id was
     * assigned; otherwise it plays the default notification tone. The play arguments are full left
     * and right volume, priority 1, no loop and normal rate. Errors are only printed.
     */
    public static void playNotificationSound(ChatRoomActivity ctx) {
        try {
            // 如果有自定义音效，使用 SoundPool
            if (ctx.soundPool != null && ctx.soundLoaded && ctx.redPacketSoundId > 0) {
                ctx.soundPool.play(ctx.redPacketSoundId, 1, 1, 1, 0, 1);
                return;
            }
            // 否则使用系统默认提示音
            Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone ringtone = RingtoneManager.getRingtone(ctx, ringtoneUri);
            if (ringtone != null) ringtone.play();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1001 is the request code used by the picker intent in onRequestPermissionsResult.
        if (requestCode == 1001 && resultCode == RESULT_OK && data != null) {
            Uri imageUri = data.getData();
            if (imageUri != null) {
                ReUserBean user = UserService.getUser("");
                if (user != null && user.msg != null && user.msg.token != null) {
                    Toast.makeText(this, "正在上传图片...", Toast.LENGTH_SHORT).show();
                    // The upload runs on its own thread.
                    new Thread(new ImageUploadTask(this, imageUri, user)).start();
                } else {
                    Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1002) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                ReUserBean user = UserService.getUser("");
                if (user != null && user.msg != null && user.msg.token != null) {
                    String permission = Manifest.permission.READ_EXTERNAL_STORAGE;
                    // The permission is checked again after the grant; if it is still missing, the
                    // request is repeated.
                    if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this, new String[]{permission}, 1002);
                        return;
                    }
                    // Opens the picker on external images, limited to image MIME types; the pick
                    // returns through onActivityResult with code 1001.
                    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    intent.setType("image/*");
                    startActivityForResult(intent, 1001);
                } else {
                    Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
                    // Without a token the user is sent to PhoneLoginActivity.
                    startActivity(new Intent(this, PhoneLoginActivity.class));
                }
            } else {
                Toast.makeText(this, "需要存储权限才能选择图片", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first onResume after init finds paused false and does not start a second poll; only
        // a resume that follows onPause restarts polling.
        if (paused && active) {
            paused = false;
            startPolling();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // paused is set before the interrupt, so startPolling does nothing until onResume clears
        // it.
        paused = true;
        if (pollThread != null) {
            pollThread.interrupt();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // active is cleared first so no later onResume can restart polling; the sound pool is
        // nulled after release so playNotificationSound falls back to the system tone.
        active = false;
        if (pollThread != null) {
            pollThread.interrupt();
            pollThread = null;
        }
        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }
    }

    // 表情适配器
    public class EmojiAdapter extends RecyclerView.Adapter<EmojiAdapter.EmojiViewHolder> {
        public String[] emojis;

        public EmojiAdapter(String[] emojis) {
            this.emojis = emojis;
        }

        @NonNull
        @Override
        public EmojiViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            TextView emojiText = new TextView(parent.getContext());
            // Square cells sized for 8 columns: a 1080 px wide screen gives (1080 - 32) / 8 = 131
            // px.
            int size = (getResources().getDisplayMetrics().widthPixels - 32) / 8;
            emojiText.setLayoutParams(new ViewGroup.LayoutParams(size, size));
            emojiText.setGravity(android.view.Gravity.CENTER);
            emojiText.setTextSize(24);
            emojiText.setBackgroundResource(R.drawable.shape_emoji_item_bg);
            emojiText.setClickable(true);
            emojiText.setFocusable(true);
            return new EmojiViewHolder(emojiText);
        }

        @Override
        public void onBindViewHolder(@NonNull EmojiViewHolder holder, int position) {
            String emoji = emojis[position];
            holder.emojiText.setText(emoji);
            holder.emojiText.setOnClickListener(new e2(this, emoji));
        }

        @Override
        public int getItemCount() {
            return emojis.length;
        }

        public class EmojiViewHolder extends RecyclerView.ViewHolder {
            public TextView emojiText;

            public EmojiViewHolder(@NonNull View itemView) {
                super(itemView);
                emojiText = (TextView) itemView;
            }
        }
    }
}
