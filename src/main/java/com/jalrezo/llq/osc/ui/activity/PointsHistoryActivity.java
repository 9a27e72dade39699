/*
 * Shows a paged history of either points or money changes for the signed-in user, with a switch
 * between the two kinds. init reads the starting tab from the launch intent, binds views, styles
 * the tabs and starts the first load, and loadData then sends the request for whichever tab
 * currentTab selects. Responses go to callback objects that hold this activity, while
 * HistoryAdapter draws the shared dataList, which mixes month header rows and entry rows.
 * isLoading blocks a second request while one is being built, and showEmptyState and
 * hideEmptyState swap the empty view and the refreshable list so only one is visible.
 */
package com.jalrezo.llq.osc.ui.activity;

import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.base.BackClickListener;
import androidx.base.LoadMoreScrollListener;
import androidx.base.PointsTextHelper;
import androidx.base.RefreshListener;
import androidx.base.SignHelper;
import androidx.base.TabMoneyClickListener;
import androidx.base.TabPointsClickListener;
import androidx.base.TextViewHelper;
import androidx.base.ApiUtils;
import androidx.base.UserService;
import androidx.base.ViewInflater;
import androidx.base.ApiRequest;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.hzllq.app.R;
import com.jalrezo.llq.osc.base.BaseActivity;
import com.jalrezo.llq.osc.beanry.ReUserBean;

import java.util.ArrayList;
import java.util.List;

/**
 * Points/Money History Activity
 * Shows the history list grouped by month headers
 */
public class PointsHistoryActivity extends BaseActivity {
    
    /**
     * Tab index for points; currentTab equal to this selects the points branch in every method
     * here, and any other value selects money.
     */
    public static final int DEFAULT_TAB = 0;
    
    // Views
    public TextView tvAssetLabel;
    public TextView tvCurrentPoints;
    public TextView tabPoints;
    public TextView tabMoney;
    public FrameLayout cardAsset;
    public SwipeRefreshLayout swipeRefresh;
    public RecyclerView recyclerView;
    public View emptyState;
    public ImageView ivEmptyIcon;
    public TextView tvEmptyText;
    
    /**
     * Created in initViews; it reads dataList directly rather than holding its own copy.
     */
    public HistoryAdapter adapter;
    /**
     * Rows for the list, both month headers and entries; because the adapter reads this list
     * directly, changes to it must be followed by an adapter notify call for RecyclerView to
     * redraw.
     */
    public List<HistoryItem> dataList = new ArrayList<>();
    /**
     * Sent as the page parameter of each history request; starts at 1.
     */
    public int page = 1;
    /**
     * Set true before a request is built and cleared again on each early exit in the load methods,
     * so any load call made while it is true returns without doing anything.
     */
    public boolean isLoading = false;
    public boolean hasMore = true;
    /**
     * Chooses which history, label, icon and asset figure are shown; set from the intent's tab
     * extra in init.
     */
    public int currentTab = 0;

    /**
     * Static counterpart of showEmptyState: makes the list visible and hides the empty view,
     * taking the activity as a parameter so it can be called without an instance method.
     */
    public static void hideEmptyState(PointsHistoryActivity activity) {
        Log.d("PointsHistory", "hideEmptyState called - dataList.size=" + activity.dataList.size());
        activity.emptyState.setVisibility(View.GONE);
        activity.swipeRefresh.setVisibility(View.VISIBLE);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_my_mingxi;
    }

    @Override
    public void init() {
        // A missing tab extra falls back to the points tab. Views must be bound before setupTabs
        // styles them, and currentTab must be known before loadData picks an endpoint.
        currentTab = getIntent().getIntExtra("tab", DEFAULT_TAB);
        initViews();
        setupTabs();
        loadData(true);
    }

    private void initViews() {
        findViewById(R.id.btnBack).setOnClickListener(new BackClickListener(this));
        
        TextView tvTitle = findViewById(R.id.tvTitle);
        tvAssetLabel = findViewById(R.id.tvAssetLabel);
        tvCurrentPoints = findViewById(R.id.tvCurrentPoints);
        tabPoints = findViewById(R.id.tabPoints);
        tabMoney = findViewById(R.id.tabMoney);
        cardAsset = findViewById(R.id.cardAsset);
        swipeRefresh = findViewById(R.id.swipeRefresh);
        recyclerView = findViewById(R.id.recyclerView);
        emptyState = findViewById(R.id.emptyState);
        ivEmptyIcon = findViewById(R.id.ivEmptyIcon);
        tvEmptyText = findViewById(R.id.tvEmptyText);
        
        swipeRefresh.setColorSchemeResources(R.color.mobile_primary);
        // Pull-to-refresh and the two tab clicks are handled by listener objects that hold this
        // activity.
        swipeRefresh.setOnRefreshListener(new RefreshListener(this));
        
        // Tab click listeners
        tabPoints.setOnClickListener(new TabPointsClickListener(this));
        
        tabMoney.setOnClickListener(new TabMoneyClickListener(this));
        
        // Starts with the list shown and the empty view hidden; showEmptyState or hideEmptyState
        // switch them later.
        emptyState.setVisibility(View.GONE);
        swipeRefresh.setVisibility(View.VISIBLE);
        
        adapter = new HistoryAdapter();
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        
        // Scroll events for paging go to LoadMoreScrollListener, which holds this activity.
        recyclerView.addOnScrollListener(new LoadMoreScrollListener(this));
    }

    private void setupTabs() {
        updateTabUI();
    }
    
    /**
     * Gives the selected tab the active shape and white text and clears the other tab's background
     * to secondary text, then switches the asset label, empty-state text, empty icon and card
     * background to match, and finally refreshes the shown amount.
     */
    public final void updateTabUI() {
        if (currentTab == DEFAULT_TAB) {
            tabPoints.setBackgroundResource(R.drawable.shape_tag_active);
            tabPoints.setTextColor(Color.WHITE);
            tabMoney.setBackground(null);
            tabMoney.setTextColor(getResources().getColor(R.color.mobile_text_secondary));
            
            tvAssetLabel.setText("当前积分");
            tvEmptyText.setText("暂无积分明细");
            ivEmptyIcon.setImageResource(R.drawable.ic_coins);
            cardAsset.setBackgroundResource(R.drawable.shape_earn_points_bg);
            
            refreshAssetAmount();
        } else {
            tabMoney.setBackgroundResource(R.drawable.shape_tag_active);
            tabMoney.setTextColor(Color.WHITE);
            tabPoints.setBackground(null);
            tabPoints.setTextColor(getResources().getColor(R.color.mobile_text_secondary));
            
            tvAssetLabel.setText("当前余额");
            tvEmptyText.setText("暂无余额明细");
            ivEmptyIcon.setImageResource(R.drawable.ic_wallet);
            cardAsset.setBackgroundResource(R.drawable.shape_money_card_bg);
            
            refreshAssetAmount();
        }
    }
    
    /**
     * Reads the cached user and writes the figure for the current tab; if the user, its msg or its
     * info is missing it returns without touching the text, so whatever was shown before stays.
     */
    public final void refreshAssetAmount() {
        ReUserBean user = UserService.getUser("");
        if (user == null || user.msg == null || user.msg.info == null) {
            return;
        }
        
        if (currentTab == DEFAULT_TAB) {
            Integer fen = user.msg.info.fen;
            // A missing point count is shown as 0.
            int points = fen != null ? fen : 0;
            tvCurrentPoints.setText(String.valueOf(points));
        } else {
            String money = user.msg.info.money;
            if (money == null) {
                // A missing balance falls back to "0.00", so the view then reads ¥0.00.
                money = "0.00";
            }
            TextViewHelper.setConcatenatedText("¥", money, tvCurrentPoints);
        }
    }

    /**
     * Dispatches on currentTab; isRefresh is passed through unchanged to the request callback.
     */
    public final void loadData(final boolean isRefresh) {
        if (currentTab == DEFAULT_TAB) {
            loadPointsHistory(isRefresh);
        } else {
            loadMoneyHistory(isRefresh);
        }
    }
    
    private void loadPointsHistory(final boolean isRefresh) {
        // Guard against overlapping requests; since the flag is set before any return path, each
        // early exit below must clear it again.
        if (isLoading) return;
        isLoading = true;
        
        ReUserBean user = UserService.getUser("");
        // Without a user or token no request is made: the refresh spinner stops, isLoading is
        // cleared so a later call can try again, and the empty view is shown.
        if (user == null || user.msg == null) {
            swipeRefresh.setRefreshing(false);
            isLoading = false;
            showEmptyState();
            return;
        }
        
        String token = user.msg.token;
        if (token == null) {
            swipeRefresh.setRefreshing(false);
            isLoading = false;
            showEmptyState();
            return;
        }
        
        String url = ApiUtils.buildUrl("points_history");
        
        // Sends the token, the current page, a timestamp in seconds and a signature from
        // SignHelper over the token; the callback receives this activity and isRefresh.
        new ApiRequest<>(url)
                .params("token", token)
                .params("page", page)
                .params("t", System.currentTimeMillis() / 1000)
                .params("sign", SignHelper.sign("token=", token))
                .execute(new PointsHistoryCallback(this, isRefresh));
    }
    
    /**
     * Same flow as loadPointsHistory, but against the money history endpoint and with
     * MoneyHistoryCallback.
     */
    private void loadMoneyHistory(final boolean isRefresh) {
        if (isLoading) return;
        isLoading = true;
        
        ReUserBean user = UserService.getUser("");
        if (user == null || user.msg == null) {
            swipeRefresh.setRefreshing(false);
            isLoading = false;
            showEmptyState();
            return;
        }
        
        String token = user.msg.token;
        if (token == null) {
            swipeRefresh.setRefreshing(false);
            isLoading = false;
            showEmptyState();
            return;
        }
        
        String url = ApiUtils.buildUrl("money_history");
        
        new ApiRequest<>(url)
                .params("token", token)
                .params("page", page)
                .params("t", System.currentTimeMillis() / 1000)
                .params("sign", SignHelper.sign("token=", token))
                .execute(new MoneyHistoryCallback(this, isRefresh));
    }
    
    /**
     * Hides the list and shows the empty view, logging the current row count.
     */
    public final void showEmptyState() {
        Log.d("PointsHistory", new StringBuilder("showEmptyState called - dataList.size=").append(dataList.size()).toString());
        emptyState.setVisibility(View.VISIBLE);
        swipeRefresh.setVisibility(View.GONE);
    }

    /**
     * Draws dataList as two row kinds, month headers and history entries, chosen per position by
     * each item's isHeader flag.
     */
    public class HistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        
        private static final int TYPE_HEADER = 0;
        private static final int TYPE_ITEM = 1;
        
        @Override
        public int getItemViewType(int position) {
            return dataList.get(position).isHeader ? TYPE_HEADER : TYPE_ITEM;
        }
        
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            if (viewType == TYPE_HEADER) {
                View view = ViewInflater.inflate(parent, R.layout.item_points_month_header, parent, false);
                return new HeaderViewHolder(view);
            } else {
                View view = ViewInflater.inflate(parent, R.layout.item_points_history, parent, false);
                return new HistoryItemViewHolder(view);
            }
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // The holder kind was fixed by getItemViewType for this position, so the instanceof
            // checks match the item's isHeader flag.
            HistoryItem item = dataList.get(position);
            
            if (holder instanceof HeaderViewHolder) {
                HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
                headerHolder.tvMonthLabel.setText(item.monthLabel);
            } else if (holder instanceof HistoryItemViewHolder) {
                HistoryItemViewHolder itemHolder = (HistoryItemViewHolder) holder;
                
                itemHolder.tvTitle.setText(item.title);
                itemHolder.tvTime.setText(item.createTime);
                
                // The remark is shown only when it is present, non-empty and different from the
                // title; otherwise it is hidden, which also clears a remark left over in a
                // recycled row.
                if (item.remark != null && !item.remark.isEmpty() && !item.remark.equals(item.title)) {
                    itemHolder.tvRemark.setText(item.remark);
                    itemHolder.tvRemark.setVisibility(View.VISIBLE);
                } else {
                    itemHolder.tvRemark.setVisibility(View.GONE);
                }
                
                // Points rows use the integer points field and the coin icon, while money rows use
                // the money string with a ¥ prefix and the wallet icon. type 1 is drawn as a gain,
                // with a + prefix, green text and a green icon background; any other type value is
                // drawn as a loss in red with a - prefix.
                if (item.isPoints) {
                    if (item.type == 1) {
                        PointsTextHelper.setText(new StringBuilder("+"), item.points, itemHolder.tvPoints);
                        itemHolder.tvPoints.setTextColor(Color.parseColor("#4CAF50"));
                        itemHolder.iconContainer.setBackgroundResource(R.drawable.shape_feature_icon_green);
                    } else {
                        PointsTextHelper.setText(new StringBuilder("-"), item.points, itemHolder.tvPoints);
                        itemHolder.tvPoints.setTextColor(Color.parseColor("#F44336"));
                        itemHolder.iconContainer.setBackgroundResource(R.drawable.shape_feature_icon_red);
                    }
                    itemHolder.ivIcon.setImageResource(R.drawable.ic_coins);
                } else {
                    if (item.type == 1) {
                        PointsTextHelper.setText(new StringBuilder("+¥"), item.money, itemHolder.tvPoints);
                        itemHolder.tvPoints.setTextColor(Color.parseColor("#4CAF50"));
                        itemHolder.iconContainer.setBackgroundResource(R.drawable.shape_feature_icon_green);
                    } else {
                        PointsTextHelper.setText(new StringBuilder("-¥"), item.money, itemHolder.tvPoints);
                        itemHolder.tvPoints.setTextColor(Color.parseColor("#F44336"));
                        itemHolder.iconContainer.setBackgroundResource(R.drawable.shape_feature_icon_red);
                    }
                    itemHolder.ivIcon.setImageResource(R.drawable.ic_wallet);
                }
            }
        }

        @Override
        public int getItemCount() {
            return dataList.size();
        }
        
        /**
         * Holds the month label view of a header row.
         */
        public class HeaderViewHolder extends RecyclerView.ViewHolder {
            public TextView tvMonthLabel;
            
            public HeaderViewHolder(@NonNull View itemView) {
                super(itemView);
                tvMonthLabel = itemView.findViewById(R.id.tvMonthLabel);
            }
        }

        /**
         * Caches the views of an entry row so binding does not repeat the findViewById lookups.
         */
        public class HistoryItemViewHolder extends RecyclerView.ViewHolder {
            public FrameLayout iconContainer;
            public ImageView ivIcon;
            public TextView tvTitle;
            public TextView tvRemark;
            public TextView tvTime;
            public TextView tvPoints;

            public HistoryItemViewHolder(@NonNull View itemView) {
                super(itemView);
                iconContainer = itemView.findViewById(R.id.iconContainer);
                ivIcon = itemView.findViewById(R.id.ivIcon);
                tvTitle = itemView.findViewById(R.id.tvTitle);
                tvRemark = itemView.findViewById(R.id.tvRemark);
                tvTime = itemView.findViewById(R.id.tvTime);
                tvPoints = itemView.findViewById(R.id.tvPoints);
            }
        }
    }

    /**
     * One list row. Header rows need only monthLabel. Entry rows use title, createTime, remark and
     * type, plus points or money depending on isPoints.
     */
    public static class HistoryItem {
        public String title;
        public int points;
        public String money;
        public int type;
        public String createTime;
        public String desc;
        public String monthLabel;
        public String remark;
        public boolean isPoints;
        public boolean isHeader;
    }
}
