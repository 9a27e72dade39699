/*
 * Shows one community post. On creation it reads the post id and data type from the intent, loads
 * the stored user's token, finds the views and requests the post detail. The static bindData then
 * fills the header, image, code box, like state and comment list from the JSON reply. The comments
 * list is shared state: bindData replaces it, submitComment appends the new comment from the
 * server, and the inner CommentAdapter renders it, so each change is followed by
 * notifyDataSetChanged. Network replies arrive in callbacks and move to the UI thread before any
 * view is touched. Avatars in the header and in each row go through loadAvatar, which crops them
 * round with CircleTransform.
 */
package com.jalrezo.llq.osc.ui.activity;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.base.LikeClickListener;
import androidx.base.ApiConfig;
import androidx.base.ApiUtils;
import androidx.base.UserService;
import androidx.base.ApiCallback;
import androidx.base.ApiRequest;
import androidx.base.ApiResponse;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.hzllq.app.R;
import com.jalrezo.llq.osc.beanry.ReUserBean;
import com.jalrezo.llq.osc.ui.fragment.BBSDetailFragment;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import me.jessyan.autosize.internal.CustomAdapt;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 观帖详情页面
 * 包含: 帖子内容、点赞、评论、分享
 */
public class PostDetailActivity extends AppCompatActivity implements CustomAdapt {

    /**
     * Id of the post to show, taken from the intent. Any value of zero or below ends the screen in
     * onCreate before anything is requested.
     */
    public int postId;
    /**
     * Login token sent with the detail request and required for commenting. It stays empty when no
     * user is stored, and then submitComment stops at the login prompt.
     */
    public String token = "";
    /**
     * Sent as data_type with the detail request. onCreate falls back to "post" when the intent has
     * no value or an empty one.
     */
    public String dataType = "post";

    public View loadingView;
    public ImageView ivAvatar, ivAvatarDefault, ivImage, ivLike;
    public TextView tvUserName, tvTime, tvCategory, tvTitle, tvContent;
    public TextView tvFxmCode, btnCopyFxm, tvLikeCount, tvCommentCount, tvCommentTotal;
    public LinearLayout fxmContainer, btnLike, btnComment, btnShare;

    public RecyclerView rvComments;
    public View emptyComments;
    public CommentAdapter commentAdapter;

    public EditText etComment;
    public TextView btnSend;

    /**
     * Like state and count come from the detail reply and are painted by refreshLikeState. Code
     * that changes either must call it again for the button to update.
     */
    public boolean isLiked = false;
    public int likeCount = 0;
    /**
     * Backing list for CommentAdapter. bindData clears and refills it and submitComment appends to
     * it, in both cases on the UI thread.
     */
    public List<Comment> comments = new ArrayList<>();
    public boolean isShareMode = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bbs_detail);

        // A missing extra reads as 0, which the check below rejects.
        postId = getIntent().getIntExtra("post_id", 0);

        // 获取数据类型
        dataType = getIntent().getStringExtra("data_type");
        if (dataType == null || dataType.isEmpty()) {
            dataType = "post";
        }

        // Checked before any view lookup, so a bad id finishes the screen without binding views or
        // sending the request.
        if (postId <= 0) {
            Toast.makeText(this, "参数错误", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // 获取token
        ReUserBean userData = UserService.getUser("");
        // The token is taken only when the user, its msg and a non-empty token are all present.
        // Otherwise it keeps the empty string set at declaration.
        if (userData != null && userData.msg != null && ApiUtils.isNotEmpty(userData.msg.token)) {
            token = userData.msg.token;
            Log.d("PostDetail", "User token loaded");
        } else {
            Log.d("PostDetail", "No user token found, userData=" + (userData != null) + ", msg=" + (userData != null && userData.msg != null));
        }

        // 返回按钮
        findViewById(R.id.ivBack).setOnClickListener(v -> finish());

        // 分享按钮 - 点击时总是获取最新状态
        findViewById(R.id.ivShare).setOnClickListener(v -> share());

        loadingView = findViewById(R.id.loadingState);
        ivAvatar = findViewById(R.id.ivAvatar);
        ivAvatarDefault = findViewById(R.id.ivAvatarDefault);
        ivImage = findViewById(R.id.ivImage);
        ivLike = findViewById(R.id.ivLike);
        tvUserName = findViewById(R.id.tvUserName);
        tvTime = findViewById(R.id.tvTime);
        tvCategory = findViewById(R.id.tvCategory);
        tvTitle = findViewById(R.id.tvTitle);
        tvContent = findViewById(R.id.tvContent);
        tvFxmCode = findViewById(R.id.tvFxmCode);
        btnCopyFxm = findViewById(R.id.btnCopyFxm);
        tvLikeCount = findViewById(R.id.tvLikeCount);
        tvCommentCount = findViewById(R.id.tvCommentCount);
        tvCommentTotal = findViewById(R.id.tvCommentTotal);
        fxmContainer = findViewById(R.id.fxmContainer);
        btnLike = findViewById(R.id.btnLike);
        btnComment = findViewById(R.id.btnComment);
        btnShare = findViewById(R.id.btnShare);
        rvComments = findViewById(R.id.rvComments);
        emptyComments = findViewById(R.id.emptyComments);
        etComment = findViewById(R.id.etComment);
        btnSend = findViewById(R.id.btnSend);

        // 评论列表
        commentAdapter = new CommentAdapter();
        rvComments.setLayoutManager(new LinearLayoutManager(this));
        rvComments.setAdapter(commentAdapter);

        // 点赞
        btnLike.setOnClickListener(new LikeClickListener(this));

        // 评论按钮 - 聚焦评论输入框
        btnComment.setOnClickListener(v -> etComment.requestFocus());

        // 分享按钮 - 点击时总是获取最新状态
        btnShare.setOnClickListener(v -> share());

        // 发送评论
        btnSend.setOnClickListener(v -> submitComment());

        // 按Enter发送
        etComment.setOnEditorActionListener((v, actionId, event) -> {
            // Every editor action submits, not just Enter. A hardware Enter comes as key down and
            // key up; only the down submits. Returning true consumes the event.
            if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) submitComment();
            return true;
        });

        // The loading view is shown until one of the two callbacks hides it.
        loadingView.setVisibility(View.VISIBLE);
        String url = ApiUtils.buildUrl("bbs_detail");
        Log.d("PostDetail", "Loading post detail, id=" + postId + ", url=" + url);
        // The request carries the post id, the token (possibly empty) and the data type.
        ApiRequest<String> request = new ApiRequest<String>(url)
                .params("id", postId)
                .params("token", token)
                .params("data_type", dataType);

        request.execute(new ApiCallback<String>() {
            @Override
            public String convertResponse(Response response) throws IOException {
                // An empty body becomes an empty string rather than null.
                return response.body() != null ? response.body().string() : "";
            }

            @Override
            public void onSuccess(ApiResponse<String> response) {
                String result = response.body();
                // Only the first 500 characters of the reply are logged. A 30-character reply is
                // logged whole, because min picks its length.
                Log.d("PostDetail", "Response: " + (result != null ? result.substring(0, Math.min(500, result.length())) : "null"));
                // Views may only be touched on the UI thread, so both parsing and binding run
                // inside runOnUiThread.
                runOnUiThread(() -> {
                    loadingView.setVisibility(View.GONE);
                    try {
                        JSONObject json = new JSONObject(result);
                        int code = json.optInt("code", -1);
                        Log.d("PostDetail", "API code: " + code);
                        // A code of 1 means success. A missing code reads as -1 and falls to the
                        // toast, which shows the server's msg or a fallback text.
                        if (code == 1) {
                            JSONObject data = json.optJSONObject("data");
                            // A success reply without a data object leaves the screen as laid out,
                            // with no message.
                            if (data != null) {
                                bindData(PostDetailActivity.this, data);
                            }
                        } else {
                            Toast.makeText(PostDetailActivity.this,
                                    json.optString("msg", "加载失败"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        // Malformed JSON ends here. So does a bindData failure on a comments entry
                        // that is not an object.
                        Toast.makeText(PostDetailActivity.this, "数据解析错误", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onError(ApiResponse<String> response) {
                runOnUiThread(() -> {
                    loadingView.setVisibility(View.GONE);
                    Toast.makeText(PostDetailActivity.this, "网络请求失败", Toast.LENGTH_SHORT).show();
                });
            }
        });
    }

    /**
     * AndroidAutoSize scales this screen by its width, with 360 dp as the design width returned by
     * getSizeInDp.
     */
    @Override
    public boolean isBaseOnWidth() {
        return true;
    }

    @Override
    public float getSizeInDp() {
        return 360;
    }

    /**
     * Static, so it reaches every view through the passed activity. It must run on the UI thread
     * after onCreate has found the views. It throws JSONException only for a comments entry that
     * is not an object, because every other field is read with opt* defaults.
     */
    public static void bindData(PostDetailActivity activity, JSONObject data) throws JSONException {
        // 用户信息
        String userName = data.optString("user", "匿名用户");
        String userPic = data.optString("user_pic", "");
        String createdAt = data.optString("created_at", "");
        String typeName = data.optString("type_name", "");

        // The user field may be a phone number, so it passes through maskPhone before display.
        activity.tvUserName.setText(activity.maskPhone(userName));
        activity.tvTime.setText(createdAt);
        // The category label is hidden when the reply has no type_name.
        if (!TextUtils.isEmpty(typeName)) {
            activity.tvCategory.setText(typeName);
            activity.tvCategory.setVisibility(View.VISIBLE);
        } else {
            activity.tvCategory.setVisibility(View.GONE);
        }

        // 加载头像
        activity.loadAvatar(activity.ivAvatar, activity.ivAvatarDefault, userPic);

        // 标题和内容
        String title = data.optString("title", "");
        String content = data.optString("content", "");
        String imgurl = data.optString("imgurl", "");
        String fxm = data.optString("fxm", "");

        activity.tvTitle.setText(title);

        if (!TextUtils.isEmpty(content)) {
            activity.tvContent.setText(content);
            activity.tvContent.setVisibility(View.VISIBLE);
        } else {
            activity.tvContent.setVisibility(View.GONE);
        }

        // 图片
        if (!TextUtils.isEmpty(imgurl)) {
            // Only the first entry of a comma-separated list is shown: "a.jpg, b.jpg" loads
            // "a.jpg" after trimming. When imgurl is empty, ivImage keeps its layout visibility.
            String[] images = imgurl.split(",");
            if (images.length > 0 && !TextUtils.isEmpty(images[0].trim())) {
                activity.ivImage.setVisibility(View.VISIBLE);
                Glide.with(activity).load(images[0].trim()).into(activity.ivImage);
            }
        }

        // 观影码
        if (!TextUtils.isEmpty(fxm) && !"0".equals(fxm)) {
            // Reached only for a non-empty code other than "0". Otherwise the code box stays as
            // the layout left it.
            activity.fxmContainer.setVisibility(View.VISIBLE);
            activity.tvFxmCode.setText(fxm);
            activity.btnCopyFxm.setOnClickListener(v -> {
                ClipboardManager cm = (ClipboardManager) activity.getSystemService(CLIPBOARD_SERVICE);
                cm.setPrimaryClip(ClipData.newPlainText("fxm", fxm));
                Toast.makeText(activity, "复制成功", Toast.LENGTH_SHORT).show();
            });
        }

        // 点赞状态
        activity.isLiked = data.optBoolean("is_liked", false);
        // The love field holds the like count. When absent, the state defaults to false and the
        // count to 0.
        activity.likeCount = data.optInt("love", 0);
        int commentCount = data.optInt("comment", 0);

        activity.refreshLikeState();
        // A count of 0 shows the label text instead of a number, while the total line always shows
        // the number, e.g. "0条".
        activity.tvCommentCount.setText(commentCount > 0 ? String.valueOf(commentCount) : "评论");
        activity.tvCommentTotal.setText(commentCount + "条");

        // 评论列表
        activity.comments.clear();
        // The list was cleared just above, so a repeated bind replaces comments rather than
        // appending. A missing or empty array shows the empty view instead of the list.
        JSONArray commentsArray = data.optJSONArray("comments");
        if (commentsArray != null && commentsArray.length() > 0) {
            for (int i = 0; i < commentsArray.length(); i++) {
                JSONObject commentObj = commentsArray.getJSONObject(i);
                Comment comment = new Comment();
                comment.content = commentObj.optString("content", "");
                // Missing fields fall back to defaults, so a partial entry still renders.
                comment.userName = commentObj.optString("user", "匿名");
                comment.avatarUrl = commentObj.optString("user_pic", "");
                comment.createdAt = commentObj.optString("created_at", "");
                activity.comments.add(comment);
            }
            activity.emptyComments.setVisibility(View.GONE);
            activity.rvComments.setVisibility(View.VISIBLE);
        } else {
            activity.emptyComments.setVisibility(View.VISIBLE);
            activity.rvComments.setVisibility(View.GONE);
        }

        // One full refresh after all entries are added, since the whole list was replaced.
        activity.commentAdapter.notifyDataSetChanged();
    }

    /**
     * Shows the image view with a round avatar when a URL is given; otherwise it hides that view
     * and shows the default view. Both views are set on every call, so a recycled comment row does
     * not keep the previous row's state. Either view may be null.
     */
    public final void loadAvatar(ImageView imageView, ImageView defaultView, String avatarUrl) {
        if (!TextUtils.isEmpty(avatarUrl)) {
            // A URL not starting with "http" (which also covers https) is treated as a path and
            // prefixed with ApiConfig.baseUrl.
            if (!avatarUrl.startsWith("http")) {
                avatarUrl = ApiConfig.baseUrl + avatarUrl;
            }
            if (imageView != null) {
                imageView.setVisibility(View.VISIBLE);
                if (defaultView != null) {
                    defaultView.setVisibility(View.GONE);
                }
                // The default avatar shows while loading and on failure. CircleTransform crops the
                // loaded image round before it is set.
                Picasso.get()
                        .load(avatarUrl)
                        .placeholder(R.drawable.ic_default_avatar)
                        .error(R.drawable.ic_default_avatar)
                        .transform(new CircleTransform())
                        .into(imageView, null);
            }
        } else {
            if (imageView != null) imageView.setVisibility(View.GONE);
            if (defaultView != null) defaultView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Matches an 11-digit number starting with 1 whose second digit is 3 to 9, and keeps its first
     * three and last four digits: 13812345678 becomes 138****5678. Any other text is returned
     * unchanged, and null or empty becomes the anonymous label.
     */
    public final String maskPhone(String phone) {
        if (TextUtils.isEmpty(phone)) return "匿名";
        if (phone.matches("^1[3-9]\\d{9}$")) {
            return phone.substring(0, 3) + "****" + phone.substring(7);
        }
        return phone;
    }

    @SuppressLint("SetTextI18n")
    public final void refreshLikeState() {
        if (isLiked) {
            ivLike.setColorFilter(ContextCompat.getColor(this, R.color.mobile_primary));
            tvLikeCount.setTextColor(ContextCompat.getColor(this, R.color.mobile_primary));
        } else {
            ivLike.setColorFilter(ContextCompat.getColor(this, R.color.mobile_text_tertiary));
            tvLikeCount.setTextColor(ContextCompat.getColor(this, R.color.mobile_text_tertiary));
        }
        // A count of 0 shows the label text instead of a number.
        tvLikeCount.setText(likeCount > 0 ? String.valueOf(likeCount) : "点赞");
    }

    /**
     * The checks run in order: empty text, missing token, then a send already in flight. Only
     * after all three pass is the request built.
     */
    @SuppressLint("NotifyDataSetChanged")
    public final void submitComment() {
        // Text is trimmed, so input made only of spaces counts as empty.
        String text = etComment.getText().toString().trim();
        if (TextUtils.isEmpty(text)) {
            Toast.makeText(this, "请输入评论内容", Toast.LENGTH_SHORT).show();
            return;
        }

        if (TextUtils.isEmpty(token)) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
            return;
        }

        // The send button doubles as an in-flight flag. It is disabled here and enabled again in
        // both callbacks, so a second Enter before the reply arrives does nothing.
        if (!btnSend.isEnabled()) return;
        btnSend.setEnabled(false);

        String url = ApiUtils.buildUrl("bbs_comment");
        ApiRequest<String> request = new ApiRequest<String>(url)
                .params("token", token)
                .params("post_id", postId)
                .params("content", text);

        request.execute(new ApiCallback<String>() {
            @Override
            public String convertResponse(Response response) throws IOException {
                return response.body() != null ? response.body().string() : "";
            }

            @Override
            public void onSuccess(ApiResponse<String> response) {
                String result = response.body();
                runOnUiThread(() -> {
                    try {
                        JSONObject json = new JSONObject(result);
                        // A missing code reads as 0 here, which counts as failure.
                        if (json.optInt("code") == 1) {
                            Toast.makeText(PostDetailActivity.this, "评论成功", Toast.LENGTH_SHORT).show();
                            // The input is cleared on any success, even when the reply has no data
                            // to add to the list.
                            etComment.setText("");
                            JSONObject data = json.optJSONObject("data");
                            if (data != null) {
                                // The entry is built by BBSDetailFragment.comment from the reply.
                                // Its content is then set from the reply's content or, if that is
                                // absent, from the text just sent.
                                Comment comment = BBSDetailFragment.comment(data);
                                comment.content = data.optString("content", text);
                                comments.add(comment);
                                commentAdapter.notifyDataSetChanged();
                                emptyComments.setVisibility(View.GONE);
                                rvComments.setVisibility(View.VISIBLE);
                                // Both counters now show the size of the local list: three loaded
                                // comments plus this one shows 4.
                                tvCommentCount.setText(String.valueOf(comments.size()));
                                tvCommentTotal.setText(comments.size() + "条");
                            }
                        } else {
                            Toast.makeText(PostDetailActivity.this, json.optString("msg", "评论失败"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        Toast.makeText(PostDetailActivity.this, "评论失败", Toast.LENGTH_SHORT).show();
                    }
                    // Runs after success, server error and parse error alike, so the button is
                    // enabled again after any reply.
                    btnSend.setEnabled(true);
                });
            }

            @Override
            public void onError(ApiResponse<String> response) {
                runOnUiThread(() -> {
                    Toast.makeText(PostDetailActivity.this, "网络请求失败", Toast.LENGTH_SHORT).show();
                    btnSend.setEnabled(true);
                });
            }
        });
    }

    public final void share() {
        // The shared title is whatever tvTitle shows at the moment of the tap. A tap before the
        // detail loads shares the layout's text.
        String shareTitle = tvTitle.getText().toString();
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, shareTitle);
        intent.putExtra(Intent.EXTRA_TEXT, "【" + shareTitle + "】来自社区分享");
        // The chooser asks the user to pick a target app each time rather than using a default.
        startActivity(Intent.createChooser(intent, "分享到"));
    }

    // ========== Comment Adapter ==========

    public static class Comment {
        /**
         * Plain holder for one comment row, filled from a comments entry in bindData or from a
         * comment reply.
         */
        public String content;
        public String userName;
        public String avatarUrl;
        public String createdAt;
    }

    /**
     * An inner, non-static class, so it reads the activity's comments list and uses its maskPhone
     * and loadAvatar. Rows use the item_bbs layout.
     */
    public class CommentAdapter extends RecyclerView.Adapter<CommentAdapter.CommentViewHolder> {
        @NonNull
        @Override
        public CommentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Inflated with attachToRoot false, because RecyclerView attaches rows itself.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_bbs, parent, false);
            return new CommentViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull CommentViewHolder holder, int position) {
            Comment comment = comments.get(position);
            holder.tvUserName.setText(maskPhone(comment.userName));
            holder.tvTime.setText(comment.createdAt);
            holder.tvContent.setText(comment.content);

            loadAvatar(holder.ivAvatar, holder.ivAvatarDefault, comment.avatarUrl);
        }

        @Override
        public int getItemCount() {
            return comments.size();
        }

        public class CommentViewHolder extends RecyclerView.ViewHolder {
            public ImageView ivAvatar, ivAvatarDefault;
            public TextView tvUserName, tvTime, tvContent;

            public CommentViewHolder(@NonNull View itemView) {
                super(itemView);
                ivAvatar = itemView.findViewById(R.id.ivAvatar);
                ivAvatarDefault = itemView.findViewById(R.id.ivAvatarDefault);
                tvUserName = itemView.findViewById(R.id.tvUserName);
                tvTime = itemView.findViewById(R.id.tvTime);
                tvContent = itemView.findViewById(R.id.tvContent);
            }
        }
    }

    /**
     * Picasso transformation that center-crops to a square and draws it as a circle. A 200x100
     * source gives size 100, x offset 50 and y offset 0, and yields a 100x100 result with radius
     * 50.
     */
    public static class CircleTransform implements Transformation {
        @Override
        public Bitmap transform(Bitmap source) {
            int size = Math.min(source.getWidth(), source.getHeight());
            int x = (source.getWidth() - size) / 2;
            int y = (source.getHeight() - size) / 2;
            Bitmap squaredBitmap = Bitmap.createBitmap(source, x, y, size, size);
            // createBitmap may return the source itself for a full-size crop. The source is
            // therefore recycled only when a new bitmap was made, as Picasso requires when a
            // transformation returns a different bitmap.
            if (squaredBitmap != source) {
                source.recycle();
            }
            Bitmap bitmap = Bitmap.createBitmap(size, size, squaredBitmap.getConfig());
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint();
            // CLAMP would repeat edge pixels, but the circle lies inside the square, so no clamped
            // area is drawn.
            BitmapShader shader = new BitmapShader(squaredBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            paint.setShader(shader);
            paint.setAntiAlias(true);
            float r = size / 2f;
            canvas.drawCircle(r, r, r, paint);
            // The square copy is no longer needed once it has been drawn into the output.
            squaredBitmap.recycle();
            return bitmap;
        }

        @Override
        public String key() {
            // Picasso adds this key to its cache key, which keeps circular results apart from
            // plain loads of the same URL.
            return "circle";
        }
    }
}
