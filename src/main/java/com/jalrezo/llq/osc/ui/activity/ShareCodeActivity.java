/*
 * Shows a paged list of share codes fetched from the bbs_list endpoint, with pull-to-refresh,
 * load-more on scroll and a local text filter. loadShareCodes appends each page's parsed items to
 * allShareCodes, then filterShareCodes copies the matching subset into shareCodes, which is the
 * list the adapter reads. The loading flag keeps one request in flight at a time, and page and
 * hasMore track where the next load-more starts. Each row can copy its code to the clipboard, and
 * createdAt is turned into a relative day label for display.
 */
package com.jalrezo.llq.osc.ui.activity;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.base.ApiUtils;
import androidx.base.GetRequest;
import androidx.base.ApiCallback;
import androidx.base.ApiResponse;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.hzllq.app.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShareCodeActivity extends AppCompatActivity {
    /**
     * Backing list of the adapter; it is changed only by filterShareCodes, which rebuilds it from
     * allShareCodes, never directly by a fetch.
     */
    public List<ShareCodeItem> shareCodes = new ArrayList<>();
    public ShareCodeAdapter adapter;
    
    public View emptyView;
    public View loadingView;
    public TextView emptyText;
    public SwipeRefreshLayout swipeRefresh;
    public RecyclerView recyclerView;
    
    /**
     * Next page number to request; reset to 1 on refresh and increased only after a page that
     * returned items.
     */
    public int page = 1;
    /**
     * True while a request is in flight; loadShareCodes returns at once while it is set, and both
     * request callbacks clear it.
     */
    public boolean loading = false;
    /**
     * Cleared when a page comes back with a missing or empty data array, so the scroll listener
     * stops asking for more until a refresh sets it again.
     */
    public boolean hasMore = true;
    /**
     * Sliding window of the last three title click times in milliseconds, oldest first; only the
     * last two slots are compared.
     */
    public long[] lastClickTimes = new long[3]; // 点击时间记录

    // 搜索相关变量
    public EditText searchInput;
    public List<ShareCodeItem> allShareCodes = new ArrayList<>(); // 存储所有加载的分享码数据
    /**
     * Scratch list rebuilt on every filter call and then copied into shareCodes.
     */
    public List<ShareCodeItem> filteredShareCodes = new ArrayList<>(); // 过滤后的分享码数据

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_yecao);
        
        // 设置返回按钮点击事件
        findViewById(R.id.ivBack).setOnClickListener(v -> finish());
        
        // 设置制图按钮点击事件
        findViewById(R.id.btnMakeImage).setOnClickListener(v -> {
            Intent intent = new Intent(this, ShareImageActivity.class);
            startActivity(intent);
        });

        // 搜索框
        searchInput = findViewById(R.id.etSearch);
        // Captured by the text watcher below, which shows it only while the search box holds text.
        ImageView clearButton = findViewById(R.id.btnClearSearch);

        clearButton.setOnClickListener(v -> {
            // setText also fires afterTextChanged, which filters with the empty text and hides
            // this button.
            searchInput.setText("");
            // 恢复原始数据
            filterShareCodes("");
        });

        // 搜索功能
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            
            @Override
            public void afterTextChanged(Editable s) {
                // Filtering runs on every edit with the untrimmed text, so spaces typed in the box
                // are part of the keyword here.
                clearButton.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
                filterShareCodes(s.toString());
            }
        });

        searchInput.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                // Unlike the text watcher, the search key trims the keyword; returning true
                // consumes the search action, and other actions fall through to default handling.
                String keyword = searchInput.getText().toString().trim();
                filterShareCodes(keyword);
                return true;
            }
            return false;
        });

        // 设置标题点击事件（双击刷新）
        TextView tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setOnClickListener(v -> {
            // Shifts the window left by one, dropping the oldest time, then stores this click in
            // the last slot. Example: {100, 900, 1200} with a click at 1500 becomes {900, 1200,
            // 1500}.
            System.arraycopy(lastClickTimes, 1, lastClickTimes, 0, lastClickTimes.length - 1);
            lastClickTimes[lastClickTimes.length - 1] = System.currentTimeMillis();

            // Refreshes when this click comes less than 500 ms after the previous one: with the
            // window above, 1200 + 500 > 1500, so it reloads. A first click compares against 0 and
            // never passes.
            if (lastClickTimes[lastClickTimes.length - 2] + 500 > lastClickTimes[lastClickTimes.length - 1]) {
                swipeRefresh.setRefreshing(true);
                loadShareCodes(true);
            }
        });

        // 初始化视图
        swipeRefresh = findViewById(R.id.swipeRefresh);
        recyclerView = findViewById(R.id.recyclerView);
        emptyView = findViewById(R.id.emptyState);
        loadingView = findViewById(R.id.loadingState);
        emptyText = findViewById(R.id.emptyText);

        // 设置下拉刷新
        swipeRefresh.setColorSchemeColors(0xFF007AFF);
        // Pull-to-refresh shows its own spinner, so only the title double click has to set it by
        // hand.
        swipeRefresh.setOnRefreshListener(() -> loadShareCodes(true));

        // 设置RecyclerView
        adapter = new ShareCodeAdapter();
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Only downward scrolls are checked, so load-more starts when the user scrolls to
                // the end, not when scrolling back up.
                if (dy > 0) {
                    LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    if (layoutManager != null) {
                        int lastVisibleItem = layoutManager.findLastCompletelyVisibleItemPosition();
                        int totalItemCount = layoutManager.getItemCount();
                        // 只有在没有搜索过滤的情况下才加载更多
                        if (!loading && hasMore && totalItemCount - 1 <= lastVisibleItem && searchInput.getText().length() == 0) {
                            loadShareCodes(false);
                        }
                    }
                }
            }
        });

        // 初始加载数据
        loadShareCodes(true);
    }

    // 过滤分享码
    private void filterShareCodes(String keyword) {
        // An empty or null keyword copies every loaded item; otherwise items are matched
        // case-insensitively.
        filteredShareCodes.clear();
        
        if (TextUtils.isEmpty(keyword)) {
            // 如果搜索关键词为空，显示所有数据
            filteredShareCodes.addAll(allShareCodes);
        } else {
            // 根据关键词过滤数据
            String lowerCaseKeyword = keyword.toLowerCase();
            // Substring match over four fields, each lower-cased with the default locale; a null
            // field counts as empty, so it never matches a non-empty keyword. Example: keyword ABC
            // matches an item whose fxm is xabcx.
            for (ShareCodeItem item : allShareCodes) {
                // 在name、title、share_code、fxm中搜索关键词
                String name = item.name != null ? item.name.toLowerCase() : "";
                String title = item.title != null ? item.title.toLowerCase() : "";
                String shareCode = item.shareCode != null ? item.shareCode.toLowerCase() : "";
                String fxm = item.fxm != null ? item.fxm.toLowerCase() : "";
                
                if (name.contains(lowerCaseKeyword) || 
                    title.contains(lowerCaseKeyword) || 
                    shareCode.contains(lowerCaseKeyword) ||
                    fxm.contains(lowerCaseKeyword)) {
                    filteredShareCodes.add(item);
                }
            }
        }
        
        // 更新当前显示的数据列表
        shareCodes.clear();
        shareCodes.addAll(filteredShareCodes);
        // Full rebind, because a new filter can shrink, grow or reorder the list in any way.
        adapter.notifyDataSetChanged();
        
        // 更新空状态显示
        if (shareCodes.isEmpty()) {
            // The message tells an empty data set apart from a search with no hits.
            String message = TextUtils.isEmpty(keyword) ? "暂无分享码" : "未找到匹配结果";
            showEmptyState(message);
        } else {
            // loadingView is not touched here; the request callbacks hide it themselves.
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fetches one page and merges it into allShareCodes; with refresh true it starts over,
     * otherwise it asks for the next page. A call made while loading is true is dropped, not
     * queued, so a refresh during a load-more is ignored.
     */
    @SuppressLint("NotifyDataSetChanged")
    public final void loadShareCodes(boolean refresh) {
        if (loading) return;
        
        loading = true;
        
        // refresh starts again from page 1 and swaps the list for the loading view.
        if (refresh) {
            page = 1;
            hasMore = true;
            // Loaded items are cleared before the request, so a failed refresh leaves
            // allShareCodes empty while the empty state is shown.
            allShareCodes.clear();
            // 显示加载动画
            loadingView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);
        }
        
        // Every parameter but page is fixed: type_id 0, empty keyword and fxm_only 1, so searching
        // happens locally on loaded pages; t is the current Unix time in seconds.
        String url = ApiUtils.buildUrl("bbs_list");
        new GetRequest<String>(url)
            .params("page", page)
            .params("type_id", 0)
            .params("keyword", "")
            .params("fxm_only", 1)
            .params("t", System.currentTimeMillis() / 1000)
            .execute(new ApiCallback<String>() {
                @Override
                public String convertResponse(Response response) throws Throwable {
                    // Hands the raw body text to onSuccess, where it is parsed as JSON.
                    return response.body().string();
                }

                @Override
                public void onSuccess(ApiResponse<String> response) {
                    // runOnUiThread posts parsing and all view and list updates to the main
                    // thread.
                    runOnUiThread(() -> {
                        try {
                            String responseData = response.body();
                            JSONObject jsonObject = new JSONObject(responseData);
                            // A missing code reads as 0, so a body without one is handled like any
                            // failed code.
                            int code = jsonObject.optInt("code", 0);
                            String message = jsonObject.optString("message");
                            
                            // Only code 1 counts as success. Any other code on a refresh shows the
                            // server message, or a fallback when that message is empty; a failed
                            // load-more keeps the loaded list shown.
                            if (code == 1) {
                                JSONArray dataArray = jsonObject.optJSONArray("data");
                                // A missing or empty data array means there are no more pages; the
                                // loaded list (or the empty text) is shown again.
                                if (dataArray != null && dataArray.length() > 0) {
                                    // getJSONObject throws if an entry is not an object; the catch
                                    // then ends the load, and items added before the bad entry
                                    // stay in allShareCodes.
                                    for (int i = 0; i < dataArray.length(); i++) {
                                        ShareCodeItem item = parseShareCode(dataArray.getJSONObject(i));
                                        allShareCodes.add(item);
                                    }
                                    
                                    // 应用当前的搜索过滤（可能用户在加载期间输入了搜索关键词）
                                    String currentFilter = searchInput.getText().toString();
                                    filterShareCodes(currentFilter);
                                    
                                    // 非空页之后可能还有更多数据（搜索时由滚动监听跳过加载更多）
                                    hasMore = true;
                                    // Advances only after a page with items; e.g. after pages 1
                                    // and 2 load, page is 3.
                                    page++;
                                } else {
                                    hasMore = false;
                                    filterShareCodes(searchInput.getText().toString());
                                }
                            } else if (refresh) {
                                showEmptyState(message.isEmpty() ? "加载失败" : message);
                            }
                        } catch (Exception e) {
                            if (refresh) showEmptyState("加载失败");
                        } finally {
                            // Runs whatever the outcome, so a parse failure cannot leave loading
                            // stuck true or a spinner showing.
                            loading = false;
                            swipeRefresh.setRefreshing(false);
                            loadingView.setVisibility(View.GONE);
                        }
                    });
                }
                
                @Override
                public void onError(ApiResponse<String> response) {
                    runOnUiThread(() -> {
                        // A network failure shows the empty state only on a refresh; after a
                        // failed load-more the list stays, and since page did not change,
                        // scrolling again retries the same page.
                        if (refresh) showEmptyState("加载失败，请检查网络");
                        loading = false;
                        swipeRefresh.setRefreshing(false);
                        loadingView.setVisibility(View.GONE);
                    });
                }
            });
    }
    
    /**
     * Maps one JSON entry to an item, with defaults for missing keys: name falls back to 未知应用,
     * star to 5 and type_name to 分享码, and isRecommend is true only when is_recommend equals 1.
     */
    private ShareCodeItem parseShareCode(JSONObject jsonItem) {
        ShareCodeItem item = new ShareCodeItem();
        
        jsonItem.optInt("id", 0);
        item.name = jsonItem.optString("name", "未知应用");
        item.title = jsonItem.optString("title", "");
        item.description = jsonItem.optString("description", "");
        item.shareCode = jsonItem.optString("share_code", "");
        item.fxm = jsonItem.optString("fxm", "");
        item.iconUrl = jsonItem.optString("icon", "");
        item.version = jsonItem.optString("version", "");
        item.star = jsonItem.optInt("star", 5);
        item.loveCount = jsonItem.optInt("love", 0);
        item.commentCount = jsonItem.optInt("comment", 0);
        item.createdAt = jsonItem.optString("created_at", "");
        item.isRecommend = jsonItem.optInt("is_recommend", 0) == 1;
        item.typeName = jsonItem.optString("type_name", "分享码");
        jsonItem.optString("user", "匿名");
        jsonItem.optString("user_pic", "");
        
        return item;
    }
    
    // 分享码数据类
    public static class ShareCodeItem {
        public String name;
        public String title;
        public String description;
        public String shareCode;
        public String fxm;
        public String iconUrl;
        public String version;
        /**
         * Rating shown as stars; values above 5 are capped at 5 when bound.
         */
        public int star;
        public int loveCount;
        public int commentCount;
        public String createdAt;
        public boolean isRecommend;
        public String typeName;
    }
    
    // 分享码适配器
    public class ShareCodeAdapter extends RecyclerView.Adapter<ShareCodeAdapter.ShareCodeViewHolder> {
        
        @NonNull
        @Override
        public ShareCodeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_bbs_fxm, parent, false);
            return new ShareCodeViewHolder(view);
        }
        
        @Override
        public void onBindViewHolder(@NonNull ShareCodeViewHolder holder, int position) {
            // Reads from shareCodes, the filtered list, so positions refer to the current filter
            // result.
            ShareCodeItem item = shareCodes.get(position);
            
            // 设置基本数据
            holder.nameText.setText(!TextUtils.isEmpty(item.name) ? item.name : item.title);
            // 显示版本号
            holder.versionText.setText("V" + item.version);

            // 根据shareCode/fxm内容设置分享码文本
            String shareCodeContent = !TextUtils.isEmpty(item.fxm) ? item.fxm : item.shareCode;
            // fxm wins over shareCode when it is non-empty; the same value is what the copy button
            // puts on the clipboard.
            holder.shareCodeText.setText(shareCodeContent);

            // 只有当shareCode/fxm不为空时才显示shareCodeContainer
            if (holder.shareCodeContainer != null) {
                // Optional views may be missing from the row layout, so they are null-checked
                // before use.
                holder.shareCodeContainer.setVisibility(
                    TextUtils.isEmpty(shareCodeContent) ? View.GONE : View.VISIBLE);
            }

            holder.likeCountText.setText(String.valueOf(item.loveCount));
            holder.commentCountText.setText(String.valueOf(item.commentCount));

            // 设置发布时间
            if (holder.publishTimeText != null) {
                // createdAt is shown as a relative day label built by formatDateTime.
                holder.publishTimeText.setText(formatDateTime(item.createdAt));
            }

            // 设置分类标签
            if (holder.categoryTag != null) {
                holder.categoryTag.setText(!TextUtils.isEmpty(item.typeName) ? item.typeName : "分享码");
            }

            if (holder.codeLabel != null) {
                holder.codeLabel.setText(!TextUtils.isEmpty(item.typeName) ? item.typeName : "分享码");
            }
            
            // 设置推荐标签
            holder.recommendTag.setVisibility(item.isRecommend ? View.VISIBLE : View.GONE);
            
            // 设置星级评分
            StringBuilder stars = new StringBuilder();
            // Capped at 5; zero or negative ratings give an empty string because the loop does not
            // run. Example: star 7 gives five stars, star 3 gives three.
            int starCount = Math.min(item.star, 5);
            for (int i = 0; i < starCount; i++) {
                stars.append("★");
            }
            holder.starsText.setText(stars.toString());
            
            // 设置描述信息
            if (!TextUtils.isEmpty(item.description)) {
                holder.descriptionText.setVisibility(View.VISIBLE);
                holder.descriptionText.setText(item.description);
            } else {
                holder.descriptionText.setVisibility(View.GONE);
            }
            
            // 加载图标
            if (!TextUtils.isEmpty(item.iconUrl)) {
                holder.icon.setVisibility(View.VISIBLE);
                holder.defaultIcon.setVisibility(View.GONE);
                // Glide ties the load to the activity's lifecycle, so it stops when the activity
                // is destroyed.
                Glide.with(ShareCodeActivity.this)
                    .load(item.iconUrl)
                    .into(holder.icon);
            } else {
                holder.icon.setVisibility(View.GONE);
                holder.defaultIcon.setVisibility(View.VISIBLE);
            }
            
            // 设置复制按钮点击事件
            holder.copyButton.setOnClickListener(v -> {
                // The lambda captures this row's content, so rebinding a recycled holder replaces
                // the listener with the new row's value.
                copyToClipboard(shareCodeContent);
            });
            
            // 禁用整个条目的点击事件
            holder.itemView.setClickable(false);
            holder.itemView.setFocusable(false);
        }
        
        @Override
        public int getItemCount() {
            return shareCodes.size();
        }
        
        /**
         * Looks up each row view once at creation so binding does not search the view tree again;
         * views absent from the layout stay null.
         */
        public class ShareCodeViewHolder extends RecyclerView.ViewHolder {
            public ImageView icon;
            public ImageView defaultIcon;
            public TextView recommendTag;
            public TextView nameText;
            public TextView versionText;
            public TextView starsText;
            public TextView descriptionText;
            public TextView shareCodeText;
            public TextView copyButton;
            public TextView likeCountText;
            public TextView commentCountText;
            public TextView publishTimeText;
            public TextView categoryTag;
            public TextView codeLabel;
            public View shareCodeContainer; // 分享码容器视图

            public ShareCodeViewHolder(@NonNull View itemView) {
                super(itemView);
                icon = itemView.findViewById(R.id.ivIcon);
                defaultIcon = itemView.findViewById(R.id.ivIconDefault);
                recommendTag = itemView.findViewById(R.id.tvRecommendTag);
                nameText = itemView.findViewById(R.id.tvName);
                versionText = itemView.findViewById(R.id.tvVersion);
                starsText = itemView.findViewById(R.id.tvStars);
                descriptionText = itemView.findViewById(R.id.tvDescription);
                shareCodeText = itemView.findViewById(R.id.tvShareCode);
                copyButton = itemView.findViewById(R.id.btnCopy);
                likeCountText = itemView.findViewById(R.id.tvLikeCount);
                commentCountText = itemView.findViewById(R.id.tvCommentCount);
                publishTimeText = itemView.findViewById(R.id.tvPublishTime);
                categoryTag = itemView.findViewById(R.id.tvCategoryTag);
                codeLabel = itemView.findViewById(R.id.tvCodeLabel);
                shareCodeContainer = itemView.findViewById(R.id.shareCodeContainer); // 初始化分享码容器
            }
        }
    }
    
    /**
     * Replaces the primary clip with the text under the label 分享码 and confirms with a short toast;
     * an empty string is copied as it is.
     */
    private void copyToClipboard(String text) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("分享码", text);
        clipboard.setPrimaryClip(clip);
        Toast.makeText(this, "分享码已复制到剪贴板", Toast.LENGTH_SHORT).show();
    }
    
    /**
     * Shows the message in place of the list; loadingView is left as it is, since the request
     * callbacks hide it.
     */
    private void showEmptyState(String message) {
        emptyView.setVisibility(View.VISIBLE);
        emptyText.setText(message);
        recyclerView.setVisibility(View.GONE);
    }
    
    /**
     * Turns a timestamp into 今天, 昨天 or 前天 for the last three calendar days, MM-dd for other dates
     * in the current year and yyyy-MM-dd otherwise. Input that fits none of the patterns comes
     * back unchanged, and empty input gives an empty string.
     */
    private String formatDateTime(String dateStr) {
        if (TextUtils.isEmpty(dateStr)) {
            return "";
        }
        try {
            // Tried in order, first parse wins. parse reads a leading prefix, so the patterns with
            // time come first; otherwise yyyy-MM-dd would accept a value with a time and drop the
            // time part.
            SimpleDateFormat[] formats = {
                    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()),
                    new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()),
                    new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()),
                    new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault()),
                    new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault())
            };
            Date date = null;
            for (SimpleDateFormat format : formats) {
                try {
                    date = format.parse(dateStr);
                    if (date != null) {
                        break;
                    }
                } catch (ParseException ignored) {
                }
            }
            if (date == null) {
                return dateStr;
            }
            // Midnight today in the default time zone; the two earlier days are stepped back by
            // whole days, which also crosses month and year boundaries correctly.
            Calendar today = Calendar.getInstance();
            today.set(Calendar.HOUR_OF_DAY, 0);
            today.set(Calendar.MINUTE, 0);
            today.set(Calendar.SECOND, 0);
            today.set(Calendar.MILLISECOND, 0);
            Calendar yesterday = (Calendar) today.clone();
            yesterday.add(Calendar.DAY_OF_YEAR, -1);
            Calendar beforeYesterday = (Calendar) today.clone();
            beforeYesterday.add(Calendar.DAY_OF_YEAR, -2);
            // The post date is truncated to midnight too, so equals compares calendar days rather
            // than instants.
            Calendar postDate = Calendar.getInstance();
            postDate.setTime(date);
            postDate.set(Calendar.HOUR_OF_DAY, 0);
            postDate.set(Calendar.MINUTE, 0);
            postDate.set(Calendar.SECOND, 0);
            postDate.set(Calendar.MILLISECOND, 0);
            if (postDate.equals(today)) {
                return "今天";
            } else if (postDate.equals(yesterday)) {
                return "昨天";
            } else if (postDate.equals(beforeYesterday)) {
                return "前天";
            } else {
                Calendar currentYear = Calendar.getInstance();
                // Compares the post's year with the current one; a later date in this year also
                // gets MM-dd.
                if (postDate.get(Calendar.YEAR) == currentYear.get(Calendar.YEAR)) {
                    SimpleDateFormat shortFormat = new SimpleDateFormat("MM-dd", Locale.getDefault());
                    return shortFormat.format(date);
                } else {
                    SimpleDateFormat fullFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                    return fullFormat.format(date);
                }
            }
        } catch (Exception e) {
            // Any other failure falls back to the raw string.
            return dateStr;
        }
    }
}
