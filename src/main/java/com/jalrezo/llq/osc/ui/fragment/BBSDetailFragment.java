/*
 * Shows one forum post laid over the list. newInstance packs the list row's fields into a JSON
 * argument under bbs_detail's key names; onCreateView binds it at once, then loadDetail fetches
 * bbs_detail and binds the reply with the same bind. The comments list is shared by bind,
 * submitComment and CommentAdapter. The like button's callback, bind and refreshLikeState all work
 * on isLiked and likeCount.
 */
package com.jalrezo.llq.osc.ui.fragment;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.base.LikeClickListener;
import androidx.base.ApiConfig;
import androidx.base.ApiUtils;
import androidx.base.UserService;
import androidx.base.StringCallback;
import androidx.base.ApiRequest;
import androidx.base.ApiResponse;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.hzllq.app.R;
import com.jalrezo.llq.osc.beanry.ReUserBean;
import com.jalrezo.llq.osc.ui.activity.PostDetailActivity;
import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The forum tab's post detail, laid over the list: the row's own fields show at once, then
 * bbs_detail fills the text, the like state and the comments. Like, comment and share work as on
 * the detail screen; the back arrow pops it.
 */
public class BBSDetailFragment extends Fragment {
    /**
     * Sent as id to bbs_detail and as post_id to bbs_comment.
     */
    public int postId;
    public String dataType;
    /**
     * Stays empty when no one is logged in; submitComment then refuses, while the like and detail
     * requests still send it.
     */
    public String token = "";
    public boolean isLiked;
    public int likeCount;
    public View rootView;
    public ImageView ivAvatar, ivAvatarDefault, ivImage, ivLike;
    public TextView tvUserName, tvTime, tvCategory, tvTitle, tvContent, tvFxmCode, btnCopyFxm;
    public TextView tvLikeCount, tvCommentCount, tvCommentTotal, btnSend;
    public View fxmContainer, emptyComments;
    public RecyclerView rvComments;
    public EditText etComment;
    /**
     * Replaced by bind when the data carries comments, and appended to by submitComment. Each
     * change is followed by notifyDataSetChanged.
     */
    public final List<PostDetailActivity.Comment> comments = new ArrayList<>();

    public static BBSDetailFragment newInstance(int id, String dataType, String title, String fxmCode, String imageUrl,
            String typeName, String appName, String userName, String createdAt, int likeCount, int commentCount,
            String shareCode) {
        Bundle args = new Bundle();
        args.putInt("id", id);
        args.putString("data_type", dataType);
        try {
            // The row's fields under bbs_detail's names, so one bind shows both.
            args.putString("row", new JSONObject()
                    .put("title", !TextUtils.isEmpty(appName) ? appName : title)
                    .put("fxm", !TextUtils.isEmpty(shareCode) ? shareCode : fxmCode)
                    .put("imgurl", imageUrl).put("type_name", typeName).put("user", userName)
                    .put("created_at", createdAt).put("love", likeCount).put("comment", commentCount).toString());
        } catch (JSONException e) {
            // Turns the checked JSONException into an unchecked one, so newInstance declares no
            // exception.
            throw new IllegalStateException(e);
        }
        BBSDetailFragment fragment = new BBSDetailFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        Bundle args = requireArguments();
        postId = args.getInt("id");
        // A missing or empty data_type becomes "post".
        dataType = TextUtils.isEmpty(args.getString("data_type")) ? "post" : args.getString("data_type");
        ReUserBean user = UserService.getUser("");
        if (user != null && user.msg != null && ApiUtils.isNotEmpty(user.msg.token)) token = user.msg.token;

        rootView = inflater.inflate(R.layout.activity_bbs_detail, container, false);
        // Laid over the list: taps stop here.
        rootView.setClickable(true);
        ivAvatar = rootView.findViewById(R.id.ivAvatar);
        ivAvatarDefault = rootView.findViewById(R.id.ivAvatarDefault);
        ivImage = rootView.findViewById(R.id.ivImage);
        ivLike = rootView.findViewById(R.id.ivLike);
        tvUserName = rootView.findViewById(R.id.tvUserName);
        tvTime = rootView.findViewById(R.id.tvTime);
        tvCategory = rootView.findViewById(R.id.tvCategory);
        tvTitle = rootView.findViewById(R.id.tvTitle);
        tvContent = rootView.findViewById(R.id.tvContent);
        tvFxmCode = rootView.findViewById(R.id.tvFxmCode);
        btnCopyFxm = rootView.findViewById(R.id.btnCopyFxm);
        tvLikeCount = rootView.findViewById(R.id.tvLikeCount);
        tvCommentCount = rootView.findViewById(R.id.tvCommentCount);
        tvCommentTotal = rootView.findViewById(R.id.tvCommentTotal);
        btnSend = rootView.findViewById(R.id.btnSend);
        fxmContainer = rootView.findViewById(R.id.fxmContainer);
        emptyComments = rootView.findViewById(R.id.emptyComments);
        rvComments = rootView.findViewById(R.id.rvComments);
        etComment = rootView.findViewById(R.id.etComment);

        rvComments.setLayoutManager(new LinearLayoutManager(getContext()));
        rvComments.setAdapter(new CommentAdapter());
        rootView.findViewById(R.id.ivBack).setOnClickListener(v -> getParentFragmentManager().popBackStack());
        rootView.findViewById(R.id.ivShare).setOnClickListener(v -> share());
        rootView.findViewById(R.id.btnShare).setOnClickListener(v -> share());
        rootView.findViewById(R.id.btnComment).setOnClickListener(v -> etComment.requestFocus());
        rootView.findViewById(R.id.btnLike).setOnClickListener(v ->
                LikeClickListener.send(requireContext(), token, postId, dataType, (liked, count) -> {
                    if (!isAdded()) return;
                    isLiked = liked;
                    likeCount = count;
                    refreshLikeState();
                }));
        btnSend.setOnClickListener(v -> submitComment());

        try {
            // A missing row argument parses as an empty object; a parse error is ignored so the
            // detail request still runs.
            bind(new JSONObject(args.getString("row", "{}")));
        } catch (JSONException ignored) {
        }
        loadDetail();
        return rootView;
    }

    public final void loadDetail() {
        // The loading view is captured now, so both callbacks hide it even when the fragment has
        // already gone.
        View loading = rootView.findViewById(R.id.loadingState);
        loading.setVisibility(View.VISIBLE);
        new ApiRequest<String>(ApiUtils.buildUrl("bbs_detail"))
                .params("id", postId)
                .params("token", token)
                .params("data_type", dataType)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(ApiResponse<String> response) {
                        loading.setVisibility(View.GONE);
                        // No context means the fragment has been detached, so the reply is
                        // dropped.
                        if (getContext() == null) return;
                        try {
                            JSONObject json = new JSONObject(response.body());
                            // This API's success code is 1, and the reply also needs a data
                            // object; otherwise its msg, or the default text, is shown.
                            if (json.optInt("code", -1) == 1 && json.optJSONObject("data") != null) {
                                bind(json.getJSONObject("data"));
                            } else {
                                Toast.makeText(getContext(), json.optString("msg", "加载失败"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            // A JSONException thrown from bind also lands here.
                            Toast.makeText(getContext(), "数据解析错误", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onError(ApiResponse<String> response) {
                        loading.setVisibility(View.GONE);
                        if (getContext() != null) {
                            Toast.makeText(getContext(), "网络请求失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /** Shows a post's fields as bbs_detail names them; the comments only when the data has them. */
    @SuppressLint("NotifyDataSetChanged")
    public final void bind(JSONObject data) throws JSONException {
        tvUserName.setText(CommunityFragment.maskPhone(null, data.optString("user")));
        tvTime.setText(data.optString("created_at"));
        String typeName = data.optString("type_name");
        tvCategory.setText(typeName);
        tvCategory.setVisibility(TextUtils.isEmpty(typeName) ? View.GONE : View.VISIBLE);
        loadAvatar(ivAvatar, ivAvatarDefault, data.optString("user_pic"));
        tvTitle.setText(data.optString("title"));
        String content = data.optString("content");
        tvContent.setText(content);
        tvContent.setVisibility(TextUtils.isEmpty(content) ? View.GONE : View.VISIBLE);

        // imgurl can list several addresses; only the first is shown, e.g. " a.jpg , b.jpg" gives
        // "a.jpg". The view is never hidden here, so an image shown by the first bind stays when
        // the detail has none.
        String image = data.optString("imgurl").split(",")[0].trim();
        if (!image.isEmpty()) {
            ivImage.setVisibility(View.VISIBLE);
            Glide.with(this).load(image).into(ivImage);
        }
        String code = data.optString("fxm");
        // An empty code or "0" means there is no code, and the code box keeps whatever state it
        // had.
        if (!TextUtils.isEmpty(code) && !"0".equals(code)) {
            fxmContainer.setVisibility(View.VISIBLE);
            tvFxmCode.setText(code);
            // The lambda captures this bind's code, so copying always gives the code on screen.
            btnCopyFxm.setOnClickListener(v -> {
                ClipboardManager cm = (ClipboardManager) requireContext().getSystemService(Context.CLIPBOARD_SERVICE);
                cm.setPrimaryClip(ClipData.newPlainText("fxm", code));
                Toast.makeText(getContext(), "复制成功", Toast.LENGTH_SHORT).show();
            });
        }

        // A missing is_liked keeps the current value (the row argument never has one). A missing
        // love reads as 0.
        isLiked = data.optBoolean("is_liked", isLiked);
        likeCount = data.optInt("love");
        refreshLikeState();
        showCommentCount(data.optInt("comment"));

        // The row argument has no comments, so the first bind stops here; a detail reply without
        // them also keeps the current list.
        JSONArray list = data.optJSONArray("comments");
        if (list == null) return;
        comments.clear();
        // An entry that is not an object throws JSONException out of bind.
        for (int i = 0; i < list.length(); i++) comments.add(comment(list.getJSONObject(i)));
        emptyComments.setVisibility(comments.isEmpty() ? View.VISIBLE : View.GONE);
        rvComments.setVisibility(comments.isEmpty() ? View.GONE : View.VISIBLE);
        rvComments.getAdapter().notifyDataSetChanged();
    }

    /**
     * A missing user becomes "匿名"; the other missing fields become empty strings.
     */
    public static PostDetailActivity.Comment comment(JSONObject item) {
        PostDetailActivity.Comment comment = new PostDetailActivity.Comment();
        comment.content = item.optString("content");
        comment.userName = item.optString("user", "匿名");
        comment.avatarUrl = item.optString("user_pic");
        comment.createdAt = item.optString("created_at");
        return comment;
    }

    @SuppressLint("SetTextI18n")
    private void showCommentCount(int count) {
        // Zero shows the label instead of a number; e.g. 3 shows "3" here and "3条" in the total.
        tvCommentCount.setText(count > 0 ? String.valueOf(count) : "评论");
        tvCommentTotal.setText(count + "条");
    }

    public final void refreshLikeState() {
        // The icon and the count share one colour, so they always show the same state.
        int color = ContextCompat.getColor(requireContext(), isLiked ? R.color.mobile_primary : R.color.mobile_text_tertiary);
        ivLike.setColorFilter(color);
        tvLikeCount.setTextColor(color);
        tvLikeCount.setText(likeCount > 0 ? String.valueOf(likeCount) : "点赞");
    }

    /**
     * Used by both the post header and the comment rows. An empty url shows the default view and
     * skips Picasso; a url not starting with "http" gets ApiConfig.baseUrl in front.
     */
    public final void loadAvatar(ImageView imageView, ImageView defaultView, String url) {
        boolean has = !TextUtils.isEmpty(url);
        imageView.setVisibility(has ? View.VISIBLE : View.GONE);
        defaultView.setVisibility(has ? View.GONE : View.VISIBLE);
        if (has) {
            Picasso.get()
                    .load(url.startsWith("http") ? url : ApiConfig.baseUrl + url)
                    .placeholder(R.drawable.ic_default_avatar)
                    .error(R.drawable.ic_default_avatar)
                    .transform(new CommunityFragment.CircleTransform())
                    .into(imageView, null);
        }
    }

    /** Posts the typed comment; once the server has it, it shows at the end of the list. */
    public final void submitComment() {
        // Trimmed, so a comment of only spaces counts as empty.
        String text = etComment.getText().toString().trim();
        if (TextUtils.isEmpty(text)) {
            Toast.makeText(getContext(), "请输入评论内容", Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(token)) {
            Toast.makeText(getContext(), "请先登录", Toast.LENGTH_SHORT).show();
            return;
        }
        // A disabled button means a request is still pending; both callbacks enable it again.
        if (!btnSend.isEnabled()) return;
        btnSend.setEnabled(false);
        new ApiRequest<String>(ApiUtils.buildUrl("bbs_comment"))
                .params("token", token)
                .params("post_id", postId)
                .params("content", text)
                .execute(new StringCallback() {
                    @SuppressLint("NotifyDataSetChanged")
                    @Override
                    public void onSuccess(ApiResponse<String> response) {
                        // Enabled again before the context check, so the button is usable if the
                        // fragment comes back.
                        btnSend.setEnabled(true);
                        if (getContext() == null) return;
                        try {
                            JSONObject json = new JSONObject(response.body());
                            if (json.optInt("code") == 1) {
                                Toast.makeText(getContext(), "评论成功", Toast.LENGTH_SHORT).show();
                                etComment.setText("");
                                // The shown comment is built from the server's reply data, not
                                // from the typed text.
                                comments.add(comment(json.getJSONObject("data")));
                                rvComments.getAdapter().notifyDataSetChanged();
                                emptyComments.setVisibility(View.GONE);
                                rvComments.setVisibility(View.VISIBLE);
                                // The count shown becomes the size of the local list; e.g. 4
                                // loaded comments plus this one shows 5.
                                showCommentCount(comments.size());
                            } else {
                                Toast.makeText(getContext(), json.optString("msg", "评论失败"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            Toast.makeText(getContext(), "评论失败", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onError(ApiResponse<String> response) {
                        btnSend.setEnabled(true);
                        if (getContext() != null) {
                            Toast.makeText(getContext(), "网络请求失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    public final void share() {
        // Shares the title currently shown, whether it came from the row or from the detail.
        String title = tvTitle.getText().toString();
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, "【" + title + "】来自社区分享");
        startActivity(Intent.createChooser(intent, "分享到"));
    }

    /**
     * An inner class, so it reads the fragment's comments list and uses loadAvatar; each comment
     * uses the item_bbs layout.
     */
    public class CommentAdapter extends RecyclerView.Adapter<CommentAdapter.CommentViewHolder> {
        @NonNull
        @Override
        public CommentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new CommentViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_bbs, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull CommentViewHolder holder, int position) {
            PostDetailActivity.Comment comment = comments.get(position);
            holder.tvUserName.setText(CommunityFragment.maskPhone(null, comment.userName));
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

            /**
             * Views are looked up once per holder, not on each bind.
             */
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
}
