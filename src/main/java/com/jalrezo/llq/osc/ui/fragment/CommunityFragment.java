/*
 * Shows a paged, searchable community feed loaded from the "bbs_list" endpoint, with category tags
 * built from the same reply. A search, the clear button, pull-to-refresh, a category tap and a
 * successful publish each reset page and hasMore, then call loadPosts(true). Scrolling near the
 * end calls loadPosts(false). loadPosts applies a reply on the UI thread only if it belongs to the
 * newest request: it fills posts, advances page and switches between the loading, empty and list
 * views. PostAdapter draws share-code cards, ordinary post cards and a footer row whose text
 * follows loading and hasMore. Tapping a card stacks a detail fragment on top, and static helpers
 * parse items, mask phone numbers, format dates relative to today and crop avatars to circles.
 */
package com.jalrezo.llq.osc.ui.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.base.ApiConfig;
import androidx.base.ApiUtils;
import androidx.base.ApiCallback;
import androidx.base.ApiRequest;
import androidx.base.ApiResponse;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.hzllq.app.R;
import com.bumptech.glide.Glide;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Transformation;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommunityFragment extends Fragment {
    /**
     * When true, onCreateView starts the first load as soon as the view is built. onResume still
     * starts a load whenever posts is empty and nothing is loading, so the flag only changes when
     * the first request goes out.
     */
    public boolean loadOnCreate = false;
    /**
     * Cached across onCreateView calls so inflation and listener wiring run once; later calls hand
     * back the same view with its list and state intact.
     */
    public View rootView;
    public EditText searchInput;
    public ImageButton searchClearButton;
    public LinearLayout categoryContainer;
    public SwipeRefreshLayout swipeRefresh;
    public RecyclerView recyclerView;
    public View emptyState;
    public View loadingState;
    public TextView emptyText;
    public PostAdapter adapter;

    /**
     * Rebuilt by parseCategories whenever a reply carries categories. The synthetic "全部" entry
     * with id 0 is always first.
     */
    public List<CategoryItem> categories = new ArrayList<>();
    public int currentCategory = 0;  // 0=全部, -1=分享码专区, >0=分类
    /**
     * Loaded items in display order. The adapter puts its footer at index posts.size(), just past
     * the last post.
     */
    public List<PostItem> posts = new ArrayList<>();
    /**
     * Next page number to request. Callers set it back to 1 before a refresh, and it is
     * incremented only when a reply contains a data array.
     */
    public int page = 1;
    /**
     * True from the start of loadPosts until the current request's reply is handled. It blocks
     * load-more and the onResume load, and makes the footer show its loading text.
     */
    public boolean loading = false;
    /**
     * Example: a load-more takes seq 2 and a refresh then takes seq 3. When the reply for seq 2
     * arrives, seq != loadSeq, so it is ignored and cannot append to the refreshed list. loading
     * stays true until the reply for seq 3 clears it.
     */
    public int loadSeq = 0; // 最近一次请求的序号，旧请求的回复被丢弃
    /**
     * Set to false when a reply has an empty or missing data array. It hides the footer and stops
     * the scroll listener from requesting more.
     */
    public boolean hasMore = true;
    /**
     * Sent as the "keyword" parameter on every request. It changes only on a search action or the
     * clear button, not while the user types.
     */
    public String keyword = "";

    // 用于 ActivityResult 回调
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1001 is the request code used when btnPost opens PostCreateActivity. A successful
        // publish reloads from page 1 so the new post can appear.
        if (requestCode == 1001 && resultCode == android.app.Activity.RESULT_OK) {
            // 发布成功，刷新数据
            page = 1;
            hasMore = true;
            loadPosts(true);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        // Inflation, view lookup and listeners are set up only on the first call. Later calls
        // return the cached view unchanged.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_bbs, container, false);
            searchInput = rootView.findViewById(R.id.searchInput);
            searchClearButton = rootView.findViewById(R.id.searchClearBtn);
            categoryContainer = rootView.findViewById(R.id.categoryContainer);
            swipeRefresh = rootView.findViewById(R.id.swipeRefresh);
            recyclerView = rootView.findViewById(R.id.recyclerView);
            emptyState = rootView.findViewById(R.id.emptyState);
            loadingState = rootView.findViewById(R.id.loadingState);
            emptyText = rootView.findViewById(R.id.emptyText);

            // 搜索功能
            searchInput.setOnEditorActionListener((v, actionId, event) -> {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // The trimmed text is stored, so a search of only spaces sends "", the same as
                    // the clear button.
                    keyword = searchInput.getText().toString().trim();
                    page = 1;
                    hasMore = true;
                    loadPosts(true);
                    return true;
                }
                return false;
            });

            // 搜索框文本变化时控制清除按钮显示
            searchInput.addTextChangedListener(new android.text.TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(android.text.Editable s) {
                    // Keeps the clear button visible only while the box has text. The setText("")
                    // in the clear handler passes through here and hides it.
                    searchClearButton.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
                }
            });

            // 清除按钮点击
            searchClearButton.setOnClickListener(v -> {
                // Clearing the text does not touch keyword, because keyword only changes on a
                // search action, so it is reset here before reloading.
                searchInput.setText("");
                keyword = "";
                page = 1;
                hasMore = true;
                loadPosts(true);
            });

            // 下拉刷新
            swipeRefresh.setColorSchemeColors(0xFF007AFF);
            swipeRefresh.setOnRefreshListener(() -> {
                page = 1;
                hasMore = true;
                loadPosts(true);
            });

            // 发布按钮
            ImageButton btnPost = rootView.findViewById(R.id.btnPost);
            // The publish listener is attached only when the layout contains the button.
            if (btnPost != null) {
                btnPost.setOnClickListener(v -> {
                    // 跳转发布页，结果在 onActivityResult 中处理
                    Intent intent = new Intent(getActivity(),
                            com.jalrezo.llq.osc.ui.activity.PostCreateActivity.class);
                    // The request code 1001 is the one onActivityResult checks for.
                    startActivityForResult(intent, 1001);
                });
            }

            // 初始化适配器
            adapter = new PostAdapter();
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            recyclerView.setAdapter(adapter);

            // 滚动监听（加载更多）
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                    // The cast holds because this listener belongs to the RecyclerView given a
                    // LinearLayoutManager just above.
                    LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    if (layoutManager == null)
                        return;

                    // Counts attached child views, including the footer row when it is on screen.
                    int visibleItemCount = layoutManager.getChildCount();
                    int totalItemCount = layoutManager.getItemCount();
                    int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();

                    // 判断是否需要加载：倒数第二个 item 显示时就预加载
                    // visibleItemCount + firstVisibleItemPosition >= totalItemCount - 1：
                    // 表示最后一个或尾部组件已经可见
                    if ((visibleItemCount + firstVisibleItemPosition) >= totalItemCount - 1 &&
                            firstVisibleItemPosition >= 0 &&
                            hasMore && !loading) {
                        // Example: 10 posts plus a footer give 11 items. With the first visible
                        // position at 4 and 6 children, 4 + 6 = 10 >= 11 - 1, so the next page
                        // loads. The firstVisibleItemPosition >= 0 check skips
                        // RecyclerView.NO_POSITION (-1) when nothing is laid out.
                        loadPosts(false);
                    }
                }
            });

            // 加载开关
            if (loadOnCreate) {
                // 首次加载
                if (posts.isEmpty() && !loading) {
                    // Shows the full-screen loading view before the first request. loadPosts(true)
                    // also calls showLoading.
                    showLoading();
                    loadPosts(true);
                }
            }
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // 只在第一次打开时加载，切换回来时不刷新
        if (posts.isEmpty() && !loading) {
            showLoading();
            loadPosts(true);
        }
    }

    /**
     * Builds the bbs_list request from page, currentCategory and keyword, gives it a new sequence
     * number and handles the reply on the UI thread. It reads page and hasMore as they are, so
     * every refresh caller resets them first. A refresh clears posts only when a reply with res
     * arrives.
     */
    @SuppressLint("NotifyDataSetChanged")
    public final void loadPosts(boolean isRefresh) {
        // Only one load-more runs at a time. A refresh, category switch or search issued while a
        // request is pending starts at once, and the pending request's reply is then dropped.
        if (loading && !isRefresh)
            return;
        // Set before the footer is rebound below, so the rebind shows the loading text.
        loading = true;
        // Captured by both callbacks and compared with loadSeq when the reply comes back.
        final int seq = ++loadSeq;

        // 如果不是下拉刷新，显示 footer loading
        if (!isRefresh && adapter != null) {
            // Rebinds the footer row at index posts.size() so it switches to the loading state.
            adapter.notifyItemChanged(posts.size());
        }

        if (isRefresh) {
            showLoading();
        }

        String url = ApiUtils.buildUrl("bbs_list");

        // 0=全部, -1=分享码专区, >0=分类
        int typeId = currentCategory > 0 ? currentCategory : 0;
        int fxmOnly = currentCategory == -1 ? 1 : 0;

        Log.d("CommunityFragment", "loadPosts: currentCategory=" + currentCategory + ", type_id=" + typeId
                + ", fxm_only=" + fxmOnly + ", page=" + page);

        // t is the current Unix time in whole seconds.
        ApiRequest<String> request = new ApiRequest<String>(url)
                .params("page", page)
                .params("type_id", typeId)
                .params("keyword", keyword)
                .params("fxm_only", fxmOnly)
                .params("t", System.currentTimeMillis() / 1000);

        request.execute(new ApiCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                // Without an activity there is nowhere to post the UI work, so the result is
                // dropped, as is the reply of a request that a newer one replaced.
                if (getActivity() == null || seq != loadSeq)
                    return;
                // All list and view changes happen inside this UI-thread block, including the
                // finally block that clears loading.
                getActivity().runOnUiThread(() -> {
                    try {
                        // A reply that is not JSON, or a JSON error partway through the loop, shows
                        // the load error on a refresh; the items added so far are kept and the list
                        // is notified. The finally block still clears loading and stops the spinner.
                        JSONObject json = new JSONObject((String) response.body());
                        // Used only as the empty-state text when res is missing on a refresh.
                        String msg = json.optString("message");
                        JSONObject res = json.optJSONObject("res");

                        // When res is absent, a refresh shows the server message as the empty text,
                        // and a load-more keeps the list; posts are left untouched.
                        if (res == null) {
                            if (isRefresh)
                                showEmptyState(CommunityFragment.this, msg);
                            else
                                adapter.notifyItemChanged(posts.size());
                        } else {
                            JSONArray types = res.optJSONArray("categories");
                            if (types != null) {
                                // Categories are replaced and the tags re-rendered whenever a
                                // reply includes them, on a load-more as well as a refresh.
                                parseCategories(CommunityFragment.this, types);
                            }
                            if (isRefresh) {
                                // On a refresh the old posts stay in memory until this point. A
                                // failed or res-less refresh leaves them in place.
                                posts.clear();
                            }

                            JSONArray data = res.optJSONArray("data");
                            if (data != null) {
                                for (int i = 0; i < data.length(); i++) {
                                    // getJSONObject throws if an entry is not an object. The catch
                                    // below then handles it, keeping the posts added so far.
                                    JSONObject item = data.getJSONObject(i);
                                    PostItem post = parsePost(CommunityFragment.this, item);
                                    posts.add(post);
                                }
                                // hasMore turns false only when a page comes back empty. Example:
                                // a last page of 3 items keeps hasMore true, the next request
                                // returns [] and sets it false.
                                hasMore = data.length() > 0;
                                // The page number advances even for an empty page.
                                page++;
                            } else {
                                hasMore = false;
                            }

                            // 首次进入或刷新后有数据，显示列表
                            if (posts.size() > 0) {
                                loadingState.setVisibility(View.GONE);
                                swipeRefresh.setVisibility(View.VISIBLE);
                                emptyState.setVisibility(View.GONE);
                            } else {
                                emptyState.setVisibility(View.VISIBLE);
                                emptyText.setText("暂无数据");
                                swipeRefresh.setVisibility(View.GONE);
                                loadingState.setVisibility(View.GONE);
                            }

                            // footer 会自动显示"上拉加载更多"
                            adapter.notifyDataSetChanged();
                        }
                    } catch (Exception e) {
                        // Only a refresh replaces the list with the failure message. A failed
                        // load-more keeps the list and just notifies it.
                        if (isRefresh)
                            showEmptyState(CommunityFragment.this, "加载失败");
                        adapter.notifyDataSetChanged();
                    } finally {
                        // Runs whether parsing succeeded or threw, so a bad reply cannot leave
                        // loading stuck at true.
                        loading = false;
                        swipeRefresh.setRefreshing(false);
                    }
                });
            }

            @Override
            public void onError(ApiResponse response) {
                // Same checks as onSuccess: no activity or a newer request means the error is
                // ignored, and loading stays as the newer request left it.
                if (getActivity() == null || seq != loadSeq)
                    return;
                getActivity().runOnUiThread(() -> {
                    loading = false;
                    swipeRefresh.setRefreshing(false);
                    if (isRefresh) {
                        showEmptyState(CommunityFragment.this, "加载失败，请检查网络");
                        swipeRefresh.setVisibility(View.GONE);
                        loadingState.setVisibility(View.GONE);
                    } else {
                        // 加载更多失败
                        // Rebinds the footer so it leaves the loading text.
                        adapter.notifyItemChanged(posts.size());
                    }
                });
            }

            @Override
            public String convertResponse(Response response) throws Throwable {
                // Reads the whole body as a string. onSuccess casts response.body() to String and
                // parses it as JSON.
                return response.body().string();
            }
        });
    }

    // 显示加载状态（首次进入或刷新时显示动画）
    public final void showLoading() {
        loadingState.setVisibility(View.VISIBLE);
        emptyState.setVisibility(View.GONE);
        swipeRefresh.setVisibility(View.GONE);
    }

    /**
     * getInt and getString throw JSONException on a missing or mistyped field. The exception
     * reaches the catch in loadPosts, leaving categories partly filled and the tags not redrawn.
     */
    public static void parseCategories(CommunityFragment fragment, JSONArray data) throws JSONException {
        fragment.categories.clear();

        // 添加"全部"选项
        CategoryItem all = new CategoryItem();
        // Id 0 matches the default currentCategory, so "全部" is highlighted until another tag is
        // chosen.
        all.id = 0;
        all.name = "🔥 全部";
        fragment.categories.add(all);

        for (int i = 0; i < data.length(); i++) {
            JSONObject obj = data.getJSONObject(i);
            CategoryItem item = new CategoryItem();
            item.id = obj.getInt("id");
            item.name = obj.getString("name");
            fragment.categories.add(item);
        }

        // Rebuilds the tag row from the new list.
        fragment.renderCategories();
    }

    @SuppressLint("SetTextI18n")
    public final void renderCategories() {
        // Removes the old tags first so each render replaces the row instead of adding to it.
        categoryContainer.removeAllViews();
        for (int i = 0; i < categories.size(); i++) {
            CategoryItem item = categories.get(i);
            TextView tag = new TextView(getContext());
            tag.setText(item.name);
            tag.setTextSize(13);
            tag.setPadding(dpToPx(16), dpToPx(8), dpToPx(16), dpToPx(8));

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMarginEnd(dpToPx(8));
            tag.setLayoutParams(params);

            // The tag whose id equals currentCategory gets the active style. If no id matches, as
            // with -1, every tag looks inactive.
            if (item.id == currentCategory) {
                tag.setBackgroundResource(R.drawable.shape_tag_active);
                tag.setTextColor(Color.WHITE);
            } else {
                tag.setBackgroundResource(R.drawable.shape_tag_inactive);
                tag.setTextColor(0xFF8E8E93);
            }

            // The id is copied into a final local so each click listener keeps its own category.
            final int categoryId = item.id;
            tag.setOnClickListener(v -> {
                currentCategory = categoryId;
                page = 1;
                hasMore = true;
                // Redraws first so the highlight moves before the request goes out.
                renderCategories();
                loadPosts(true);
            });

            categoryContainer.addView(tag);
        }
    }

    public final int dpToPx(int dp) {
        // Adding 0.5 before the int cast rounds to the nearest pixel. Example: 8dp at density 1.33
        // is 10.64 + 0.5 = 11.14, giving 11 where plain truncation would give 10.
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Uses only opt* lookups, so a missing or mistyped key yields its default instead of throwing.
     * Any data_type other than "fxm", including the default "post", takes the ordinary post
     * branch.
     */
    public static PostItem parsePost(CommunityFragment fragment, JSONObject item) {
        PostItem post = new PostItem();
        post.id = item.optInt("id", 0);
        post.dataType = item.optString("data_type", "post");
        post.typeName = item.optString("type_name", "");
        post.createdAt = item.optString("created_at", "");
        post.likeCount = item.optInt("love", 0);
        post.commentCount = item.optInt("comment", 0);

        // 帖子特有字段
        if ("fxm".equals(post.dataType)) {
            // 分享码：name 作为应用名
            post.appName = item.optString("name", "未知应用");
            post.appDescription = item.optString("description", "");
            post.shareCode = item.optString("share_code", "");
            post.icon = item.optString("icon", "");
            post.version = item.optString("version", "");
            // A share code with no star value shows the full five stars.
            post.stars = item.optInt("star", 5);
            // Only an is_recommend value of exactly 1 marks the item as recommended.
            post.recommended = item.optInt("is_recommend", 0) == 1;

            // BBS 兼容字段
            post.title = item.optString("title", "");
            post.fxmCode = item.optString("fxm", "");
            post.userName = item.optString("user", "匿名");
            post.userPicture = item.optString("user_pic", "");
        } else {
            post.title = item.optString("title", "");
            post.content = item.optString("content", "");
            post.userName = item.optString("user", "匿名");
            post.userPicture = item.optString("user_pic", "");
            post.imageUrl = item.optString("imgurl", "");
            // A post can carry a share code too. The adapter hides it when it is empty or "0".
            post.fxmCode = item.optString("fxm", ""); // 分享码 的 fxm
        }

        return post;
    }

    // 手机号脱敏处理
    public static String maskPhone(CommunityFragment fragment, String phone) {
        if (TextUtils.isEmpty(phone))
            return "匿名";
        // 简单的正则判断是否是手机号
        if (phone.matches("^1[3-9]\\d{9}$")) {
            return phone.substring(0, 3) + "****" + phone.substring(7);
        }
        return phone;
    }

    /**
     * Tries the patterns in order and uses the first that parses. DateFormat.parse(String) accepts
     * a leading match and ignores trailing text, and the formats are lenient by default.
     * Unparseable input, or any exception, returns dateStr unchanged.
     */
    public static String formatDate(CommunityFragment fragment, String dateStr) {
        if (TextUtils.isEmpty(dateStr))
            return "";

        try {
            // 尝试多种时间格式
            java.text.SimpleDateFormat[] formats = {
                    new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()),
                    new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()),
                    new java.text.SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()),
                    new java.text.SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault()),
                    new java.text.SimpleDateFormat("yyyy/MM/dd", Locale.getDefault())
            };

            java.util.Date date = null;
            for (java.text.SimpleDateFormat format : formats) {
                try {
                    date = format.parse(dateStr);
                    if (date != null)
                        break;
                } catch (java.text.ParseException ignored) {
                }
            }

            if (date == null) {
                return dateStr;
            }

            // 计算日期差值
            java.util.Calendar now = java.util.Calendar.getInstance();
            // Moving both calendars to midnight makes the comparisons below work by calendar day,
            // so any time today matches now.
            now.set(java.util.Calendar.HOUR_OF_DAY, 0);
            now.set(java.util.Calendar.MINUTE, 0);
            now.set(java.util.Calendar.SECOND, 0);
            now.set(java.util.Calendar.MILLISECOND, 0);

            // Cloned from the truncated now, so yesterday and the day before are also midnight
            // values.
            java.util.Calendar yesterday = (java.util.Calendar) now.clone();
            yesterday.add(java.util.Calendar.DAY_OF_YEAR, -1);

            java.util.Calendar dayBeforeYesterday = (java.util.Calendar) now.clone();
            dayBeforeYesterday.add(java.util.Calendar.DAY_OF_YEAR, -2);

            java.util.Calendar targetCal = java.util.Calendar.getInstance();
            targetCal.setTime(date);
            targetCal.set(java.util.Calendar.HOUR_OF_DAY, 0);
            targetCal.set(java.util.Calendar.MINUTE, 0);
            targetCal.set(java.util.Calendar.SECOND, 0);
            targetCal.set(java.util.Calendar.MILLISECOND, 0);

            // 判断是今天、昨天、前天还是更早
            if (targetCal.equals(now)) {
                return "今天";
            } else if (targetCal.equals(yesterday)) {
                return "昨天";
            } else if (targetCal.equals(dayBeforeYesterday)) {
                return "前天";
            } else {
                // 更早的日期：同一年显示月-日，否则显示完整日期
                java.text.SimpleDateFormat outputFormat;
                java.util.Calendar dateCal = java.util.Calendar.getInstance();
                dateCal.setTime(date);
                int targetYear = dateCal.get(java.util.Calendar.YEAR);
                // Same-year dates show only month-day, including future dates in the current year.
                int currentYear = now.get(java.util.Calendar.YEAR);

                if (targetYear == currentYear) {
                    outputFormat = new java.text.SimpleDateFormat("MM-dd", Locale.getDefault());
                } else {
                    outputFormat = new java.text.SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                }
                return outputFormat.format(date);
            }
        } catch (Exception e) {
        }

        return dateStr;
    }

    public static void copyToClipboard(CommunityFragment fragment, String text) {
        // requireContext throws if the fragment is no longer attached. The toast uses getContext.
        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) fragment.requireContext()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        // "share_code" is only the clip's label. The clip's content is text.
        android.content.ClipData clip = android.content.ClipData.newPlainText("share_code", text);
        clipboard.setPrimaryClip(clip);
        Toast.makeText(fragment.getContext(), "已复制到剪贴板", Toast.LENGTH_SHORT).show();
    }

    /**
     * Hides the list and the loading view and shows message in the empty view. It is used for
     * empty replies and load failures.
     */
    public static void showEmptyState(CommunityFragment fragment, String message) {
        fragment.emptyState.setVisibility(View.VISIBLE);
        fragment.emptyText.setText(message);
        fragment.swipeRefresh.setVisibility(View.GONE);
        fragment.loadingState.setVisibility(View.GONE);
    }

    public static class CategoryItem {
        public int id;
        public String name;
    }

    /**
     * One feed entry. A "post" fills title, content and imageUrl. An "fxm" entry fills appName,
     * appDescription, shareCode, icon, version, stars and recommended. Both kinds set the shared
     * fields and fxmCode.
     */
    public static class PostItem {
        public int id;
        public String dataType; // "post" 或 "fxm"
        public String title; // post 的标题；fxm 显示时优先用 appName
        public String content; // post 的内容
        public String typeName; // 分类名称（如"分享码"）
        public String userName;
        public String userPicture;
        public String createdAt;
        public int likeCount;
        public int commentCount;
        public String imageUrl; // post 的图片
        public String fxmCode; // fxm 字段（分享码）

        // 分享码特有
        public String appName;
        public String appDescription;
        public String shareCode;
        public String icon;
        public String version;
        public int stars;
        public boolean recommended;
    }

    /**
     * Uses view types 0 for a post, 1 for a share code and 2 for the footer. The footer is counted
     * only while getItemCount includes it.
     */
    public class PostAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            if (viewType == 2) { // TYPE_FOOTER
                View footer = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_loading_footer,
                        parent, false);
                return new FooterViewHolder(footer);
            } else if (viewType == 1) { // TYPE_FXM
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_bbs_fxm, parent, false);
                return new FxmViewHolder(view);
            } else { // TYPE_POST
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_bbs_post, parent, false);
                return new PostViewHolder(view);
            }
        }

        @Override
        public int getItemViewType(int position) {
            // The position just past the last post is the footer. getItemCount adds that slot only
            // when posts is non-empty and hasMore is true.
            if (position == posts.size()) {
                return 2; // TYPE_FOOTER
            } else if ("fxm".equals(posts.get(position).dataType)) {
                return 1; // TYPE_FXM
            } else {
                return 0; // TYPE_POST
            }
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof FooterViewHolder) {
                // Footer 显示：加载中/上拉加载更多/没有更多了
                FooterViewHolder footerHolder = (FooterViewHolder) holder;
                // loading is checked first, so a pending request shows "加载中..." even when hasMore
                // is false.
                if (loading) {
                    footerHolder.loadingText.setText("加载中...");
                    if (footerHolder.progressBar != null) {
                        footerHolder.progressBar.setVisibility(View.VISIBLE);
                    }
                } else if (hasMore) {
                    footerHolder.loadingText.setText("上拉加载更多");
                    if (footerHolder.progressBar != null) {
                        footerHolder.progressBar.setVisibility(View.GONE);
                    }
                } else {
                    footerHolder.loadingText.setText("没有更多了");
                    if (footerHolder.progressBar != null) {
                        footerHolder.progressBar.setVisibility(View.GONE);
                    }
                }
                return;
            }
            // Guards against a bind at the footer position in a holder that is not a footer.
            if (position >= posts.size())
                return;
            PostItem post = posts.get(position);
            if (holder instanceof FxmViewHolder) {
                FxmViewHolder h = (FxmViewHolder) holder;

                // 用户信息
                if (h.userName != null) {
                    h.userName.setText(maskPhone(CommunityFragment.this, post.userName));
                }

                // 头像加载
                String avatarUrl = post.userPicture;
                if (!TextUtils.isEmpty(avatarUrl)) {
                    // A value that does not start with "http", which includes "https", is treated
                    // as a path and appended to ApiConfig.baseUrl.
                    if (!avatarUrl.startsWith("http")) {
                        avatarUrl = ApiConfig.baseUrl + avatarUrl;
                    }

                    if (h.avatar != null) {
                        h.avatar.setVisibility(View.VISIBLE);
                        if (h.avatarDefault != null)
                            h.avatarDefault.setVisibility(View.GONE);

                        // The default avatar shows while loading and on failure. CircleTransform
                        // crops the result to a circle.
                        RequestCreator creator = Picasso.get()
                                .load(avatarUrl);
                        creator.placeholder(R.drawable.ic_default_avatar);
                        creator.error(R.drawable.ic_default_avatar);
                        creator.transform(new CircleTransform());
                        creator.into(h.avatar, null);
                    }
                } else {
                    if (h.avatar != null)
                        h.avatar.setVisibility(View.GONE);
                    if (h.avatarDefault != null)
                        h.avatarDefault.setVisibility(View.VISIBLE);
                }

                // 格式化时间
                if (h.publishTime != null) {
                    if (!TextUtils.isEmpty(post.createdAt)) {
                        h.publishTime.setText(formatDate(CommunityFragment.this, post.createdAt));
                    } else {
                        h.publishTime.setText("");
                    }
                }

                // 分享码信息：title 用 name，fallback 到 title
                h.name.setText(
                        post.appName != null && !post.appName.isEmpty()
                                ? post.appName
                                : post.title);
                // An empty version shows as just "V".
                h.version.setText("V" + post.version);
                h.likeCount.setText(String.valueOf(post.likeCount));
                h.commentCount.setText(String.valueOf(post.commentCount));

                // 显示状态 Tag
                if (h.categoryTag != null) {
                    if (!TextUtils.isEmpty(post.typeName)) {
                        h.categoryTag.setText(post.typeName);
                    } else {
                        h.categoryTag.setText("分享码");
                    }
                }

                // 推荐标签
                if (post.recommended) {
                    h.recommendTag.setVisibility(View.VISIBLE);
                } else {
                    h.recommendTag.setVisibility(View.GONE);
                }

                // 评分（最多 5 颗星）
                StringBuilder stars = new StringBuilder();
                // Example: star 7 draws five stars. Zero or a negative value draws none, because
                // the loop does not run.
                int starCount = Math.min(post.stars, 5);
                for (int i = 0; i < starCount; i++) {
                    stars.append("★");
                }
                h.stars.setText(stars.toString());

                // 描述
                if (!TextUtils.isEmpty(post.appDescription)) {
                    h.description.setVisibility(View.VISIBLE);
                    h.description.setText(post.appDescription);
                } else {
                    h.description.setVisibility(View.GONE);
                }

                // 应用图标
                if (!TextUtils.isEmpty(post.icon)) {
                    h.appIcon.setVisibility(View.VISIBLE);
                    h.appIconDefault.setVisibility(View.GONE);

                    // Unlike the avatar, the icon URL is passed to Glide as it is, without the
                    // base URL prefix.
                    Glide.with(CommunityFragment.this)
                            .load(post.icon)
                            .into(h.appIcon);
                } else {
                    h.appIcon.setVisibility(View.GONE);
                    h.appIconDefault.setVisibility(View.VISIBLE);
                }

                // 分享码
                String shareCode = (post.shareCode != null && !post.shareCode.isEmpty()) ? post.shareCode
                        : post.fxmCode;
                // The share code prefers share_code and falls back to fxm. The container is hidden
                // when both are empty.
                if (h.shareCodeContainer != null) {
                    if (!TextUtils.isEmpty(shareCode)) {
                        h.shareCodeContainer.setVisibility(View.VISIBLE);
                        h.shareCode.setText(shareCode);
                        // 复制分享码
                        h.copyButton.setOnClickListener(v -> {
                            copyToClipboard(CommunityFragment.this, shareCode);
                        });
                    } else {
                        h.shareCodeContainer.setVisibility(View.GONE);
                    }
                }

                // 点击打开详情
                h.itemView.setOnClickListener(v -> {
                    // Passes the post captured at bind time, so the click opens the item this
                    // holder last showed.
                    openDetailFragment(post, h);
                });
            } else if (holder instanceof PostViewHolder) {
                // BBS 帖子视图
                PostViewHolder h = (PostViewHolder) holder;

                // 用户信息
                h.userName.setText(maskPhone(CommunityFragment.this, post.userName));
                // formatDate returns "" for an empty createdAt, so no separate check is needed
                // here.
                h.time.setText(formatDate(CommunityFragment.this, post.createdAt));
                h.title.setText(post.title);

                // 头像加载
                String avatarUrl = post.userPicture;
                if (!TextUtils.isEmpty(avatarUrl)) {
                    if (!avatarUrl.startsWith("http")) {
                        avatarUrl = ApiConfig.baseUrl + avatarUrl;
                    }
                    if (h.avatar != null) {
                        h.avatar.setVisibility(View.VISIBLE);
                        if (h.avatarDefault != null)
                            h.avatarDefault.setVisibility(View.GONE);

                        RequestCreator creator = Picasso.get()
                                .load(avatarUrl);
                        creator.placeholder(R.drawable.ic_default_avatar);
                        creator.error(R.drawable.ic_default_avatar);
                        creator.transform(new CircleTransform());
                        creator.into(h.avatar, null);
                    }
                } else {
                    if (h.avatar != null)
                        h.avatar.setVisibility(View.GONE);
                    if (h.avatarDefault != null)
                        h.avatarDefault.setVisibility(View.VISIBLE);
                }

                // 分类标签
                if (h.category != null) {
                    if (!TextUtils.isEmpty(post.typeName)) {
                        h.category.setText(post.typeName);
                        h.category.setVisibility(View.VISIBLE);
                    } else {
                        h.category.setVisibility(View.GONE);
                    }
                }

                if (!TextUtils.isEmpty(post.content)) {
                    h.content.setVisibility(View.VISIBLE);
                    h.content.setText(post.content);
                } else {
                    h.content.setVisibility(View.GONE);
                }

                // 显示封面图（如果有多张图，只显示第一张）
                if (!TextUtils.isEmpty(post.imageUrl)) {
                    // Example: "a.jpg, b.jpg" shows only "a.jpg". A value such as ",b.jpg" has an
                    // empty first entry and hides the image.
                    String[] images = post.imageUrl.split(",");
                    if (images.length > 0 && !TextUtils.isEmpty(images[0].trim())) {
                        h.imageContainer.setVisibility(View.VISIBLE);
                        String imgUrl = images[0].trim();

                        Glide.with(CommunityFragment.this)
                                .load(imgUrl)
                                .into(h.image);
                    } else {
                        h.imageContainer.setVisibility(View.GONE);
                    }
                } else {
                    h.imageContainer.setVisibility(View.GONE);
                }

                // FXM 分享码（缩短显示）
                if (!TextUtils.isEmpty(post.fxmCode) && !"0".equals(post.fxmCode)) {
                    h.fxmContainer.setVisibility(View.VISIBLE);
                    // Example: a 60-character code shows its first 50 characters plus "...". The
                    // copy button still copies the full code.
                    String displayCode = post.fxmCode.length() > 50
                            ? post.fxmCode.substring(0, 50) + "..."
                            : post.fxmCode;
                    h.fxmCode.setText(displayCode);

                    // 复制分享码
                    h.copyFxmButton.setOnClickListener(v -> {
                        copyToClipboard(CommunityFragment.this, post.fxmCode);
                    });
                } else {
                    h.fxmContainer.setVisibility(View.GONE);
                }

                // 统计
                h.likeCount.setText(String.valueOf(post.likeCount));
                h.commentCount.setText(String.valueOf(post.commentCount));

                // 点击打开详情
                h.itemView.setOnClickListener(v -> {
                    openDetailFragment(post, h);
                });
            }
        }

        @Override
        public int getItemCount() {
            // 有数据且还有更多时显示 footer（加载状态）
            return posts.size() + (posts.size() > 0 && hasMore ? 1 : 0);
        }
    }

    /**
     * Opens the detail view for a share-code card. It passes the app name, or the title when the
     * name is empty, and the share code. add() keeps this fragment underneath, and the back stack
     * entry "BBSDetail" lets Back remove the detail again.
     */
    private void openDetailFragment(PostItem post, FxmViewHolder h) {
        BBSDetailFragment detailFragment = BBSDetailFragment
                .newInstance(post.id, post.dataType, post.title,
                        post.fxmCode,
                        post.imageUrl, post.typeName,
                        post.appName != null && !post.appName.isEmpty() ? post.appName : post.title,
                        post.userName, post.createdAt, post.likeCount, post.commentCount,
                        post.shareCode);

        getParentFragmentManager()
                .beginTransaction()
                .setCustomAnimations(
                        R.anim.fade_in,
                        0,
                        0,
                        R.anim.slide_out_right)
                .add(R.id.fragmentContainer, detailFragment)
                .addToBackStack("BBSDetail")
                .commitAllowingStateLoss();
    }

    /**
     * Opens the detail view for an ordinary post. It passes null for the app name and share code
     * and otherwise builds the same transaction as the share-code version.
     */
    private void openDetailFragment(PostItem post, PostViewHolder h) {
        BBSDetailFragment detailFragment = BBSDetailFragment
                .newInstance(post.id, post.dataType, post.title, post.fxmCode,
                        post.imageUrl,
                        post.typeName, null, post.userName,
                        post.createdAt, post.likeCount, post.commentCount, null);

        getParentFragmentManager()
                .beginTransaction()
                .setCustomAnimations(
                        R.anim.fade_in,
                        0,
                        0,
                        R.anim.slide_out_right)
                .add(R.id.fragmentContainer, detailFragment)
                .addToBackStack("BBSDetail")
                .commitAllowingStateLoss();
    }

    // Footer ViewHolder
    public class FooterViewHolder extends RecyclerView.ViewHolder {
        public TextView loadingText;
        public android.widget.ProgressBar progressBar;

        /**
         * The bind code checks progressBar for null, so a footer layout without one still works.
         */
        public FooterViewHolder(@NonNull View itemView) {
            super(itemView);
            loadingText = itemView.findViewById(R.id.tvLoading);
            progressBar = itemView.findViewById(R.id.progressBar);
        }
    }

    // ViewHolder 类（分享码专属）
    public class FxmViewHolder extends RecyclerView.ViewHolder {
        public TextView userName;
        public ImageView avatar;
        public ImageView avatarDefault;
        public TextView publishTime;
        public TextView recommendTag;
        public TextView name;
        public TextView version;
        public TextView stars;
        public TextView description;
        public ImageView appIcon;
        public ImageView appIconDefault;
        public TextView categoryTag;
        public View shareCodeContainer;
        public TextView shareCode;
        public TextView copyButton;
        public TextView likeCount;
        public TextView commentCount;

        /**
         * Looks up every view once per holder so onBindViewHolder can fill them directly.
         */
        public FxmViewHolder(@NonNull View view) {
            super(view);
            appIcon = view.findViewById(R.id.ivIcon);
            appIconDefault = view.findViewById(R.id.ivIconDefault);
            avatar = view.findViewById(R.id.ivAvatar);
            avatarDefault = view.findViewById(R.id.ivAvatarDefault);
            recommendTag = view.findViewById(R.id.tvRecommendTag);
            name = view.findViewById(R.id.tvName);
            version = view.findViewById(R.id.tvVersion);
            stars = view.findViewById(R.id.tvStars);
            description = view.findViewById(R.id.tvDescription);
            shareCode = view.findViewById(R.id.tvShareCode);
            copyButton = view.findViewById(R.id.btnCopy);
            likeCount = view.findViewById(R.id.tvLikeCount);
            commentCount = view.findViewById(R.id.tvCommentCount);
            userName = view.findViewById(R.id.tvUserName);
            publishTime = view.findViewById(R.id.tvPublishTime);
            categoryTag = view.findViewById(R.id.tvCategoryTag);
            shareCodeContainer = view.findViewById(R.id.shareCodeContainer);
        }
    }

    // ViewHolder 类（BBS 帖子专属）
    public class PostViewHolder extends RecyclerView.ViewHolder {
        public TextView userName;
        public TextView time;
        public TextView category;
        public TextView title;
        public TextView content;
        public View imageContainer;
        public ImageView image;
        public View fxmContainer;
        public TextView fxmCode;
        public TextView copyFxmButton;
        public TextView likeCount;
        public TextView commentCount;
        public ImageView avatar;
        public ImageView avatarDefault;

        /**
         * Caches the post card's views. The bind code checks only category, avatar and
         * avatarDefault for null.
         */
        public PostViewHolder(@NonNull View view) {
            super(view);
            userName = view.findViewById(R.id.tvUserName);
            time = view.findViewById(R.id.tvTime);
            category = view.findViewById(R.id.tvCategory);
            title = view.findViewById(R.id.tvTitle);
            content = view.findViewById(R.id.tvContent);
            imageContainer = view.findViewById(R.id.imageContainer);
            image = view.findViewById(R.id.ivImage);
            fxmContainer = view.findViewById(R.id.fxmContainer);
            fxmCode = view.findViewById(R.id.tvFxmCode);
            copyFxmButton = view.findViewById(R.id.btnCopyFxm);
            likeCount = view.findViewById(R.id.tvLikeCount);
            commentCount = view.findViewById(R.id.tvCommentCount);
            avatar = view.findViewById(R.id.ivAvatar);
            avatarDefault = view.findViewById(R.id.ivAvatarDefault);
        }
    }

    // 圆形头像变换
    public static class CircleTransform implements Transformation {
        @Override
        public Bitmap transform(Bitmap source) {
            // Example: a 200×120 bitmap gives size 120, x 40 and y 0, so the middle 120×120 square
            // is kept.
            int size = Math.min(source.getWidth(), source.getHeight());
            int x = (source.getWidth() - size) / 2;
            int y = (source.getHeight() - size) / 2;

            Bitmap squared = Bitmap.createBitmap(source, x, y, size, size);
            // createBitmap can return the source itself when the crop covers it entirely, so the
            // source is recycled only when a new bitmap was made.
            if (squared != source) {
                source.recycle();
            }

            Bitmap bitmap = Bitmap.createBitmap(size, size, squared.getConfig());
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint();
            // The shader paints the square's pixels, so drawing a circle of radius size/2 at its
            // centre leaves the corners transparent.
            BitmapShader shader = new BitmapShader(squared, BitmapShader.TileMode.CLAMP,
                    BitmapShader.TileMode.CLAMP);
            paint.setShader(shader);
            paint.setAntiAlias(true);

            float r = size / 2f;
            canvas.drawCircle(r, r, r, paint);

            // The square is no longer needed once its pixels are drawn into the new bitmap.
            squared.recycle();
            return bitmap;
        }

        @Override
        public String key() {
            // Picasso includes this key in the cache key of transformed images, so every use of
            // this transform shares the key "circle".
            return "circle";
        }
    }
}
