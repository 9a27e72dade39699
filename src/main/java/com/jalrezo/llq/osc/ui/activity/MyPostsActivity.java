/*
 * Shows the signed-in user's posts as a paged list. page, loading and hasMore hold the paging
 * state. Pull-to-refresh and onResume reset page to 1 and hasMore to true before calling
 * loadPosts(true). A PostsScrollListener built with this activity is attached to the list.
 * loadPosts does nothing while loading is true; otherwise it posts the token and page to the
 * user_posts endpoint and passes the string body to PostsLoadedTask or PostsFailedTask on the UI
 * thread, together with the refresh flag. The adapter renders straight from the shared posts list.
 */
package com.jalrezo.llq.osc.ui.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.base.PostDeleteClickListener;
import androidx.base.PostsFailedTask;
import androidx.base.PostsLoadedTask;
import androidx.base.PostsScrollListener;
import androidx.base.ToolbarClickListener;
import androidx.base.ApiUtils;
import androidx.base.UserService;
import androidx.base.ViewInflater;
import androidx.base.ApiCallback;
import androidx.base.ApiRequest;
import androidx.base.ApiResponse;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.hzllq.app.R;
import com.jalrezo.llq.osc.beanry.ReUserBean;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Response;

/**
 * 我的发帖页面
 */
public class MyPostsActivity extends AppCompatActivity {

    public RecyclerView recyclerView;
    public SwipeRefreshLayout swipeRefresh;
    public View emptyView;
    public View loadingView;
    public TextView emptyText;

    public PostAdapter adapter;
    public List<Post> posts = new ArrayList<>();
    /**
     * Page number sent with each request. Both refresh paths set it back to 1 before loading.
     */
    public int page = 1;
    /**
     * Set to true as a load starts. While it is true, every call to loadPosts returns at once
     * without sending a request.
     */
    public boolean loading = false;
    /**
     * Reset to true on every refresh, together with page.
     */
    public boolean hasMore = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_posts);

        // 返回按钮
        findViewById(R.id.ivBack).setOnClickListener(v -> finish());

        // 新增按钮
        findViewById(R.id.ivAdd).setOnClickListener(new ToolbarClickListener(this));

        // 初始化视图
        swipeRefresh = findViewById(R.id.swipeRefresh);
        recyclerView = findViewById(R.id.recyclerView);
        emptyView = findViewById(R.id.emptyState);
        loadingView = findViewById(R.id.loadingState);
        emptyText = findViewById(R.id.emptyText);

        // 初始化适配器
        adapter = new PostAdapter();
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        // 下拉刷新
        swipeRefresh.setColorSchemeColors(0xFF007AFF);
        // A refresh restarts from page 1. If a load is already running, the loading guard drops
        // this call.
        swipeRefresh.setOnRefreshListener(() -> {
            page = 1;
            hasMore = true;
            loadPosts(true);
        });

        // 列表滚动监听
        recyclerView.addOnScrollListener(new PostsScrollListener(this));

        // 检查登录并加载数据
        ReUserBean user = UserService.getUser("");
        if (user == null || !ApiUtils.isNotEmpty(user.msg.token)) {
            emptyView.setVisibility(View.VISIBLE);
            emptyText.setText("请先登录");
            recyclerView.setVisibility(View.GONE);
        } else {
            loadPosts(true);
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    public final void loadPosts(boolean isRefresh) {
        // Stops overlapping requests. A second call while one is in flight, such as a pull during
        // a scroll-triggered load, is ignored rather than queued.
        if (loading) return;

        loading = true;

        // Only a refresh swaps the list for the loading view. A non-refresh call leaves the
        // current rows visible while the request runs.
        if (isRefresh) {
            loadingView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);
        }

        ReUserBean user = UserService.getUser("");
        // With no user the token is an empty string. A non-null user is expected to have a
        // non-null msg.
        String token = user != null ? user.msg.token : "";
        String url = ApiUtils.buildUrl("user_posts");

        ApiRequest<String> request = new ApiRequest<String>(url)
                .params("token", token)
                .params("page", page);

        // The callback captures isRefresh and passes it on to both tasks, together with this
        // activity.
        request.execute(new ApiCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                runOnUiThread(new PostsLoadedTask(MyPostsActivity.this, response, isRefresh));
            }

            @Override
            public void onError(ApiResponse response) {
                runOnUiThread(new PostsFailedTask(MyPostsActivity.this, isRefresh));
            }

            @Override
            public Object convertResponse(Response response) throws IOException {
                // An absent body becomes an empty string rather than null.
                return response.body() != null ? response.body().string() : "";
            }
        });
    }

    public static void showEmptyMessage(MyPostsActivity activity, String message) {
        activity.emptyView.setVisibility(View.VISIBLE);
        activity.emptyText.setText(message);
        activity.recyclerView.setVisibility(View.GONE);
    }

    /**
     * 帖子数据模型
     */
    public static class Post {
        public int id;
        public String title;
        public String content;
        public String image;
        public String type;
        public int loveCount;
        public int commentCount;
        public String time;
    }

    /**
     * 列表适配器
     */
    public class PostAdapter extends RecyclerView.Adapter<PostAdapter.PostViewHolder> {

        @NonNull
        @Override
        public PostViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = ViewInflater.inflate(parent, R.layout.item_my_post, parent, false);
            return new PostViewHolder(view);
        }

        /**
         * Binds the post at this position. The delete listener is rebuilt on every bind with the
         * holder, the post and the position as it was at bind time.
         */
        @Override
        public void onBindViewHolder(@NonNull PostViewHolder holder, int position) {
            // Missing fields get fallbacks. Null or empty content shows "暂无简介", a null time shows
            // an empty string, and both counts are turned into text with String.valueOf.
            Post post = posts.get(position);
            holder.tvTitle.setText(post.title);
            holder.tvContent.setText(post.content != null && !post.content.isEmpty() ?
                    post.content : "暂无简介");
            holder.tvType.setText(post.type);
            holder.tvLove.setText(String.valueOf(post.loveCount));
            holder.tvComment.setText(String.valueOf(post.commentCount));
            holder.tvTime.setText(post.time != null ? post.time : "");

            // 加载图片
            if (post.image != null && !post.image.isEmpty()) {
                holder.ivImage.setVisibility(View.VISIBLE);
                com.bumptech.glide.Glide.with(MyPostsActivity.this)
                        .load(post.image)
                        .centerCrop()
                        .into(holder.ivImage);
            } else {
                holder.ivImage.setVisibility(View.GONE);
            }

            // 删除按钮
            holder.btnDelete.setOnClickListener(new PostDeleteClickListener(holder, post, position));
        }

        @Override
        public int getItemCount() {
            return posts.size();
        }

        public class PostViewHolder extends RecyclerView.ViewHolder {
            public ImageView ivImage;
            public TextView tvTitle;
            public TextView tvContent;
            public TextView tvType;
            public TextView tvLove;
            public TextView tvComment;
            public TextView tvTime;
            public TextView btnDelete;

            public PostViewHolder(@NonNull View itemView) {
                super(itemView);
                ivImage = itemView.findViewById(R.id.ivImage);
                tvTitle = itemView.findViewById(R.id.tvTitle);
                tvContent = itemView.findViewById(R.id.tvContent);
                tvType = itemView.findViewById(R.id.tvType);
                tvLove = itemView.findViewById(R.id.tvLove);
                tvComment = itemView.findViewById(R.id.tvComment);
                tvTime = itemView.findViewById(R.id.tvTime);
                btnDelete = itemView.findViewById(R.id.btnDelete);
            }
        }
    }

    /**
     * Reloads page 1 only when the list already has rows. The first resume right after onCreate,
     * and a screen that is empty or signed out, therefore send no extra request.
     */
    @Override
    public void onResume() {
        super.onResume();
        // 页面重新显示时刷新列表
        if (adapter != null && adapter.getItemCount() > 0) {
            page = 1;
            hasMore = true;
            loadPosts(true);
        }
    }
}
