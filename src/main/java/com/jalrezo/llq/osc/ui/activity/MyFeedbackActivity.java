/*
 * Shows the signed-in user's feedback entries in a list, filtered by reply status. onCreate binds
 * the views, the pull-to-refresh gesture and three filter tabs. Each tab stores its key in filter,
 * restyles the tabs through updateFilterTags and calls loadFeedbacks. loadFeedbacks hides the list
 * behind a loading view and posts the token and filter to the user_feedback endpoint. The body,
 * read as a string, goes to FeedbackLoadedTask on success or FeedbackFailedTask on error, both run
 * on the UI thread with this activity. The adapter draws straight from the shared feedbacks list,
 * and updateFilterTags reads the three count fields.
 */
package com.jalrezo.llq.osc.ui.activity;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.base.FeedbackDeleteClickListener;
import androidx.base.FeedbackFailedTask;
import androidx.base.FeedbackLoadedTask;
import androidx.base.LabelText;
import androidx.base.StringHelper;
import androidx.base.SubmitFeedbackClickListener;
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
 * 我的反馈页面
 */
public class MyFeedbackActivity extends AppCompatActivity {

    /**
     * Looked up once in onCreate and then switched on and off by loadFeedbacks and
     * showEmptyMessage, so neither may run before onCreate has assigned them.
     */
    public RecyclerView recyclerView;
    public SwipeRefreshLayout swipeRefresh;
    public View emptyView;
    public View loadingView;
    public TextView emptyText;

    /**
     * Holds no data of its own: it reads the outer feedbacks field at bind and count time, so
     * whatever list that field holds is what the RecyclerView shows.
     */
    public FeedbackAdapter adapter;
    /**
     * Starts empty, so the adapter reports zero rows until entries are added to it.
     */
    public List<Feedback> feedbacks = new ArrayList<>();

    // 状态Tab
    public TextView filterAll;
    public TextView filterUnreplied;
    public TextView filterReplied;
    /**
     * Per-status totals shown in each tab label; in this class they are only read, by
     * updateFilterTags.
     */
    public int allCount = 0;
    public int unrepliedCount = 0;
    public int repliedCount = 0;
    /**
     * Status key sent as the filter request parameter. The tab handlers set it to "all",
     * "unreplied" or "replied", and updateFilterTags compares against the same three strings to
     * pick the active tab. Starting at "all" makes the first load ask for every status.
     */
    public String filter = "all";

    /**
     * Tabs are not styled here. updateFilterTags first runs on a tab click, so until then the tabs
     * keep the look defined in the layout.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_fankui);

        // 返回按钮
        findViewById(R.id.ivBack).setOnClickListener(v -> finish());

        // 提交反馈按钮
        findViewById(R.id.btnSubmit).setOnClickListener(new SubmitFeedbackClickListener(this));

        // 初始化视图
        swipeRefresh = findViewById(R.id.swipeRefresh);
        recyclerView = findViewById(R.id.recyclerView);
        emptyView = findViewById(R.id.emptyState);
        loadingView = findViewById(R.id.loadingState);
        emptyText = findViewById(R.id.emptyText);
        filterAll = findViewById(R.id.filterAll);
        filterUnreplied = findViewById(R.id.filterUnreplied);
        filterReplied = findViewById(R.id.filterReplied);

        // 初始化适配器
        adapter = new FeedbackAdapter();
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        // 下拉刷新
        swipeRefresh.setColorSchemeColors(0xFF007AFF);
        // A pull reloads with whichever filter is currently selected.
        swipeRefresh.setOnRefreshListener(this::loadFeedbacks);

        // 筛选点击事件
        filterAll.setOnClickListener(v -> {
            // filter is set first so that updateFilterTags draws the tapped tab as active and the
            // request carries the new key. Tapping the tab that is already active still sends a
            // new request.
            filter = "all";
            updateFilterTags();
            loadFeedbacks();
        });

        filterUnreplied.setOnClickListener(v -> {
            filter = "unreplied";
            updateFilterTags();
            loadFeedbacks();
        });

        filterReplied.setOnClickListener(v -> {
            filter = "replied";
            updateFilterTags();
            loadFeedbacks();
        });

        // 检查登录并加载数据
        ReUserBean user = UserService.getUser("");
        // At startup a missing user or a token that fails ApiUtils.isNotEmpty shows the "请先登录" empty
        // state and sends no request.
        if (user == null || !ApiUtils.isNotEmpty(user.msg.token)) {
            emptyView.setVisibility(View.VISIBLE);
            emptyText.setText("请先登录");
            recyclerView.setVisibility(View.GONE);
        } else {
            loadFeedbacks();
        }
    }

    /**
     * 加载反馈列表
     */
    @SuppressLint("NotifyDataSetChanged")
    public final void loadFeedbacks() {
        // Before the request goes out, both the list and the empty view are hidden behind the
        // loading view. Showing either of them again is left to the tasks run from the callbacks.
        loadingView.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);

        // The user is read again on every call, so each request uses the token UserService returns
        // at that moment. With no user the token sent is an empty string. A non-null user is
        // expected to carry a non-null msg.
        ReUserBean user = UserService.getUser("");
        String token = user != null ? user.msg.token : "";
        String url = ApiUtils.buildUrl("user_feedback");

        ApiRequest<String> request = new ApiRequest<String>(url)
                .params("token", token)
                .params("filter", filter);

        // Both outcomes go through runOnUiThread, so the tasks touch the views on the main thread.
        // Each task receives this activity, and the success task also receives the response.
        request.execute(new ApiCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                runOnUiThread(new FeedbackLoadedTask(MyFeedbackActivity.this, response));
            }

            @Override
            public void onError(ApiResponse response) {
                runOnUiThread(new FeedbackFailedTask(MyFeedbackActivity.this));
            }

            @Override
            public Object convertResponse(Response response) throws IOException {
                // An absent body becomes an empty string rather than null, so this conversion
                // never hands back null.
                return response.body() != null ? response.body().string() : "";
            }
        });
    }

    /**
     * 更新筛选标签
     */
    public final void updateFilterTags() {
        // A tab gets the active drawable and white text when its key equals filter, and the
        // inactive drawable with the secondary text color otherwise. Exactly one tab is active
        // while filter holds one of the three keys. Each label is rebuilt by LabelText.appendCount
        // from its base text and the current count field. Because this runs on a tap before the
        // new request finishes, the numbers shown are whatever the fields hold at that moment.
        int secondaryColor = getResources().getColor(R.color.mobile_text_secondary);

        // 全部
        filterAll.setBackgroundResource(filter.equals("all") ?
                R.drawable.shape_tag_active : R.drawable.shape_tag_inactive);
        filterAll.setTextColor(filter.equals("all") ? Color.WHITE : secondaryColor);
        LabelText.appendCount(StringHelper.newBuilder("全部 "), allCount, filterAll);

        // 待回复
        filterUnreplied.setBackgroundResource(filter.equals("unreplied") ?
                R.drawable.shape_tag_active : R.drawable.shape_tag_inactive);
        filterUnreplied.setTextColor(filter.equals("unreplied") ? Color.WHITE : secondaryColor);
        LabelText.appendCount(StringHelper.newBuilder("待回复 "), unrepliedCount, filterUnreplied);

        // 已回复
        filterReplied.setBackgroundResource(filter.equals("replied") ?
                R.drawable.shape_tag_active : R.drawable.shape_tag_inactive);
        filterReplied.setTextColor(filter.equals("replied") ? Color.WHITE : secondaryColor);
        LabelText.appendCount(StringHelper.newBuilder("已回复 "), repliedCount, filterReplied);
    }

    /**
     * 显示空状态消息
     */
    public static void showEmptyMessage(MyFeedbackActivity activity, String message) {
        // Static helper that takes the activity explicitly. It shows the empty view with the given
        // text and hides the list, but leaves the loading view as it is, so callers must hide that
        // separately.
        activity.emptyView.setVisibility(View.VISIBLE);
        activity.emptyText.setText(message);
        activity.recyclerView.setVisibility(View.GONE);
    }

    /**
     * 反馈数据模型
     */
    public static class Feedback {
        /**
         * Plain holder for one entry. replyCount decides the row's status, and reply and replyTime
         * are shown only when replyCount is above zero.
         */
        public int id;
        public String type;
        public String content;
        public String time;
        public int replyCount;
        public String reply;
        public String replyTime;
    }

    /**
     * 列表适配器
     */
    public class FeedbackAdapter extends RecyclerView.Adapter<FeedbackAdapter.FeedbackViewHolder> {

        /**
         * Every view type uses the same item_feedback layout; viewType is not consulted.
         */
        @NonNull
        @Override
        public FeedbackViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = ViewInflater.inflate(parent, R.layout.item_feedback, parent, false);
            return new FeedbackViewHolder(view);
        }

        /**
         * Binds the entry at this position in feedbacks. It then attaches a fresh
         * FeedbackDeleteClickListener built from the holder and that entry, replacing whatever
         * listener the recycled holder had.
         */
        @Override
        public void onBindViewHolder(@NonNull FeedbackViewHolder holder, int position) {
            // Both branches below set the status text, color and background and the visibility of
            // both layouts. Holders are recycled, so a row that showed a reply must not keep it
            // when rebound to a pending entry.
            Feedback feedback = feedbacks.get(position);
            holder.tvType.setText(feedback.type);
            holder.tvContent.setText(feedback.content);
            holder.tvTime.setText(feedback.time);

            // Any positive replyCount counts as replied; zero or a negative value shows the
            // pending state.
            if (feedback.replyCount > 0) {
                // 已回复
                holder.tvStatus.setText("已回复");
                holder.tvStatus.setTextColor(0xFF34C759);
                holder.tvStatus.setBackgroundResource(R.drawable.shape_status_success);
                holder.replyLayout.setVisibility(View.VISIBLE);
                holder.waitingLayout.setVisibility(View.GONE);
                holder.tvReply.setText(feedback.reply);
                holder.tvReplyTime.setText(feedback.replyTime);
            } else {
                // 待回复
                holder.tvStatus.setText("待回复");
                holder.tvStatus.setTextColor(0xFFFF9500);
                holder.tvStatus.setBackgroundResource(R.drawable.shape_status_pending);
                holder.replyLayout.setVisibility(View.GONE);
                holder.waitingLayout.setVisibility(View.VISIBLE);
            }

            // 删除按钮
            holder.deleteButton.setOnClickListener(new FeedbackDeleteClickListener(holder, feedback));
        }

        @Override
        public int getItemCount() {
            // Counts the shared list directly, so the row count follows whatever feedbacks holds
            // when RecyclerView asks.
            return feedbacks.size();
        }

        public class FeedbackViewHolder extends RecyclerView.ViewHolder {
            public TextView tvType;
            public TextView tvStatus;
            public TextView tvTime;
            public TextView tvContent;
            public TextView tvReply;
            public TextView tvReplyTime;
            public LinearLayout replyLayout;
            public LinearLayout waitingLayout;
            public ImageView deleteButton;

            /**
             * Each child view is looked up once per holder, so binding never searches the item
             * tree again.
             */
            public FeedbackViewHolder(@NonNull View itemView) {
                super(itemView);
                tvType = itemView.findViewById(R.id.tvType);
                tvStatus = itemView.findViewById(R.id.tvStatus);
                tvTime = itemView.findViewById(R.id.tvTime);
                tvContent = itemView.findViewById(R.id.tvContent);
                tvReply = itemView.findViewById(R.id.tvReply);
                tvReplyTime = itemView.findViewById(R.id.tvReplyTime);
                replyLayout = itemView.findViewById(R.id.llReply);
                waitingLayout = itemView.findViewById(R.id.llWaiting);
                deleteButton = itemView.findViewById(R.id.ivDelete);
            }
        }
    }
}
