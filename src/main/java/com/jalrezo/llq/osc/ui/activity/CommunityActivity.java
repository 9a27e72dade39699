/*
 * Shows a forum screen with a search bar, a row of category tags, a pull-to-refresh list that
 * mixes ordinary posts with plugin-share cards, and a bottom navigation bar. init binds the views,
 * attaches the search, refresh and scroll listeners, and ends with loadPosts. loadPosts is guarded
 * by the loading flag and runs CommunityLoadTask on a new thread with a bbs_list URL.
 * parseCategories and parsePostItem turn JSON into CategoryTag and PostItem objects, and the
 * categories and posts lists they feed are the shared state that renderCategories and
 * CommunityAdapter read. The adapter picks one of two card layouts for each item from its
 * dataType.
 */
package com.jalrezo.llq.osc.ui.activity;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.base.ApiConfig;
import androidx.base.ca;
import androidx.base.ApiUtils;
import androidx.base.e2;
import androidx.base.ViewInflater;
import androidx.base.ge1;
import androidx.base.ie1;
import androidx.base.ClickThrottler;
import androidx.base.je1;
import androidx.base.le;
import androidx.base.le1;
import androidx.base.CommunitySearchActionListener;
import androidx.base.ne;
import androidx.base.CommunityRefreshListener;
import androidx.base.CommunityLoadTask;
import androidx.base.SearchClearWatcher;
import androidx.base.CommunityScrollListener;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.hzllq.app.R;
import com.jalrezo.llq.osc.base.BaseActivity;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Transformation;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 论坛社区页面
 * <p>
 * 功能：
 * 1. 搜索栏 + 分类标签栏
 * 2. 帖子列表（普通帖子 item_bbs_post 与插件发布卡片 item_bbs_fxm）
 * 3. 下拉刷新 + 上滑加载更多
 */
public class CommunityActivity extends BaseActivity implements View.OnClickListener {

    // ===== UI 组件 =====
    public EditText searchInput;
    public ImageButton searchClearButton;
    public LinearLayout categoryContainer;
    public SwipeRefreshLayout swipeRefreshLayout;
    public RecyclerView recyclerView;
    public View emptyStateView;
    public View loadingStateView;
    public TextView emptyText;

    // 底部导航
    public LinearLayout navHomeLayout;
    public LinearLayout navTaskLayout;
    public LinearLayout navDeviceLayout;
    public LinearLayout navCommunityLayout;
    public LinearLayout navMineLayout;
    public ImageView navCommunityIcon;
    public TextView navCommunityText;

    // ===== 数据 =====
    public CommunityAdapter communityAdapter;
    /**
     * Built by parseCategories with id 0 first and id -1 last. renderCategories draws it in this
     * order, and the adapter searches it to name each post's typeId.
     */
    public List<CategoryTag> categories = new ArrayList<>();  // 分类标签数据
    /**
     * Compared by id in renderCategories to pick the highlighted tag. The default 0 matches the
     * first tag that parseCategories adds.
     */
    public int selectedCategoryId = 0;  // 当前选中的分类，0=全部
    /**
     * CommunityAdapter reads this list directly for its count, its view types and its binding. Any
     * change to it needs a matching adapter notify call before the list redraws.
     */
    public List<PostItem> posts = new ArrayList<>();  // 帖子列表
    public int page = 1;                // 分页页码
    /**
     * loadPosts sets this true and returns early while it is true. Nothing in loadPosts sets it
     * back to false.
     */
    public boolean loading = false;     // 是否正在加载（防重复刷新）
    public boolean hasMore = true;      // 是否还有更多数据可加载
    public String searchKeyword = "";   // 当前搜索关键词，空=不筛选

    /**
     * 显示空状态并隐藏列表
     */
    public static void showEmpty(CommunityActivity activity, String message) {
        // Only the empty view and the list are switched here. The loading view keeps whatever
        // visibility it already had.
        activity.emptyStateView.setVisibility(View.VISIBLE);
        activity.emptyText.setText(message);
        activity.recyclerView.setVisibility(View.GONE);
    }

    /**
     * 解析分类标签：首项“全部”(id=0)，末项“野草口令”(id=-1)，然后渲染
     */
    public static void parseCategories(CommunityActivity activity, JSONArray array) throws JSONException {
        // Clearing first makes each call replace the tag set instead of appending to it. If a
        // lookup below throws partway, the list holds only the tags added so far and
        // renderCategories is never reached.
        activity.categories.clear();
        CategoryTag allTag = new CategoryTag();
        allTag.id = 0;
        allTag.name = "🔥 全部";
        activity.categories.add(allTag);
        // Each server entry must carry both id and name. getInt and getString throw JSONException
        // for a missing key, and the exception propagates to the caller.
        for (int i = 0; i < array.length(); i++) {
            JSONObject jsonObject = array.getJSONObject(i);
            CategoryTag tag = new CategoryTag();
            tag.id = jsonObject.getInt("id");
            tag.name = jsonObject.getString("name");
            activity.categories.add(tag);
        }
        CategoryTag wildTag = new CategoryTag();
        wildTag.id = -1;
        wildTag.name = "🌿 野草口令";
        activity.categories.add(wildTag);
        // Rendering runs only after the full list is built, so the bar is redrawn once per parse.
        activity.renderCategories();
    }

    /**
     * 把一条 JSON 数据解析为帖子或插件发布项
     */
    public static PostItem parsePostItem(CommunityActivity activity, JSONObject object) {
        // Uses opt getters throughout, so missing keys fall back to defaults instead of throwing.
        // An empty object gives a post with id 0, no likes or comments, empty title and content,
        // and user 匿名.
        PostItem item = new PostItem();
        item.id = object.optInt("id", 0);
        // Any data_type other than fxm, including an absent one, is parsed as an ordinary post.
        // Only the branch taken fills its field group, and the other group stays null or zero.
        item.dataType = object.optString("data_type", "post");
        // Like and comment counts are read before the branch because both card kinds display them.
        item.loveCount = object.optInt("love", 0);
        item.commentCount = object.optInt("comment", 0);
        if ("fxm".equals(item.dataType)) {
            item.appName = object.optString("name", "未知应用");
            item.appDescription = object.optString("description", "");
            item.shareCode = object.optString("share_code", "");
            item.icon = object.optString("icon", "");
            item.version = object.optString("version", "");
            // A missing star defaults to 5, which the adapter shows as five filled stars.
            item.star = object.optInt("star", 5);
            // Stored exactly as received. The adapter later decides whether the value is in
            // seconds or milliseconds.
            item.publishTime = object.optLong("publish_time", 0L);
            // Only the exact value 1 counts as recommended. A value of 0 or 2, or a missing key,
            // all give false.
            item.recommended = object.optInt("is_recommend", 0) == 1;
        } else {
            item.title = object.optString("title", "");
            item.content = object.optString("content", "");
            item.user = object.optString("user", "匿名");
            item.userPic = object.optString("user_pic", "");
            item.typeId = object.optInt("type_id", 0);
            item.groom = object.optInt("groom", 0);
            item.imageUrls = object.optString("imgurl", "");
            item.fxmCode = object.optString("fxm", "");
            item.createdAt = object.optString("created_at", "");
        }
        return item;
    }

    /**
     * 复制文本到剪贴板
     */
    public static void copyToClipboard(CommunityActivity activity, String text) {
        ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("share_code", text));
        Toast.makeText(activity, "已复制到剪贴板", Toast.LENGTH_SHORT).show();
    }

    /**
     * Views are bound first because the listeners, the adapter and loadPosts below all read the
     * fields set here.
     */
    @Override
    public void init() {
        // ===== 绑定顶部搜索栏 =====
        searchInput = findViewById(R.id.searchInput);
        searchClearButton = findViewById(R.id.searchClearBtn);

        // ===== 绑定分类标签 =====
        categoryContainer = findViewById(R.id.categoryContainer);

        // ===== 绑定帖子列表 =====
        swipeRefreshLayout = findViewById(R.id.swipeRefresh);
        recyclerView = findViewById(R.id.recyclerView);
        emptyStateView = findViewById(R.id.emptyState);
        loadingStateView = findViewById(R.id.loadingState);
        emptyText = findViewById(R.id.emptyText);

        // ===== 绑定底部导航 =====
        navHomeLayout = findViewById(R.id.navHome);
        navTaskLayout = findViewById(R.id.navTask);
        navDeviceLayout = findViewById(R.id.navDevice);
        navCommunityLayout = findViewById(R.id.navCommunity);
        navMineLayout = findViewById(R.id.navMine);

        ImageView navHomeIcon = findViewById(R.id.navHomeIcon);
        ImageView navTaskIcon = findViewById(R.id.navTaskIcon);
        ImageView navDeviceIcon = findViewById(R.id.navDeviceIcon);
        navCommunityIcon = findViewById(R.id.navCommunityIcon);
        ImageView navMineIcon = findViewById(R.id.navMineIcon);

        TextView navHomeText = findViewById(R.id.navHomeText);
        TextView navTaskText = findViewById(R.id.navTaskText);
        TextView navDeviceText = findViewById(R.id.navDeviceText);
        navCommunityText = findViewById(R.id.navCommunityText);
        TextView navMineText = findViewById(R.id.navMineText);

        // ===== 搜索功能 =====
        searchInput.setOnEditorActionListener(new CommunitySearchActionListener(this));

        // The search input gets both an editor-action listener and a text watcher, and each is
        // handed this activity so it can reach the activity's fields.
        searchInput.addTextChangedListener(new SearchClearWatcher(this));

        // 清除按钮
        searchClearButton.setOnClickListener(new ca(this));

        // ===== 下拉刷新 =====
        swipeRefreshLayout.setColorSchemeColors(0xFF007AFF);
        swipeRefreshLayout.setOnRefreshListener(new CommunityRefreshListener(this));

        // ===== 底部导航点击 =====
        navHomeLayout.setOnClickListener(this);
        // The community item is wired like the others, but onClick does nothing for it because
        // this is already the current page.
        navTaskLayout.setOnClickListener(this);
        navDeviceLayout.setOnClickListener(this);
        navCommunityLayout.setOnClickListener(this);
        navMineLayout.setOnClickListener(this);

        // ===== 发帖按钮 =====
        ImageButton btnPost = findViewById(R.id.btnPost);
        // A null lookup is tolerated and simply leaves the post button without a click handler.
        if (btnPost != null) {
            btnPost.setOnClickListener(new ge1(this));
        }

        // ===== RecyclerView =====
        communityAdapter = new CommunityAdapter();
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(communityAdapter);

        // 上滑到底部自动加载下一页
        recyclerView.addOnScrollListener(new CommunityScrollListener(this));

        // 当前选中项高亮（论坛是当前页）
        if (navCommunityIcon != null) navCommunityIcon.setColorFilter(0xFF1C1C1E);
        if (navCommunityText != null) navCommunityText.setTextColor(0xFF1C1C1E);

        // ===== 加载帖子列表 =====
        loadPosts(true);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_bbs_community;
    }
    /**
     * dp转px
     */
    public final int dp(int dp) {
        // Rounds to the nearest pixel by adding 0.5 before truncating. At density 2.75, dp(16)
        // gives 16 × 2.75 + 0.5 = 44.5, which the cast turns into 44.
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * 加载帖子列表（在后台线程中执行）
     */
    @SuppressLint({"SetTextI18n"})
    public final void loadPosts(boolean refresh) {
        // A second call while loading is true returns at once and is not queued, so loads never
        // overlap.
        if (loading) return;
        loading = true;

        // Only a refresh hides the list behind the loading view. A paging load keeps the current
        // rows on screen.
        if (refresh) {
            loadingStateView.setVisibility(View.VISIBLE);
            emptyStateView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);
        }

        // The "bbs_list" URL is built here on the calling thread and passed, together with the
        // refresh flag, to the Runnable that the new thread runs.
        String url = ApiUtils.buildUrl("bbs_list");
        new Thread(new CommunityLoadTask(this, url, refresh)).start();
    }
    /**
     * 底部导航点击
     */

    @Override
    public void onClick(View v) {
        ClickThrottler.throttle(v);
        int vId = v.getId();
        // navHome and navMine both start their target with CLEAR_TOP and SINGLE_TOP and then
        // finish this activity, removing it from the back stack. navTask and navDevice only show a
        // toast.
        if (vId == R.id.navHome) {
            Intent intent = new Intent(this, MobileHomeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
        } else if (vId == R.id.navTask) {
            Toast.makeText(this, "赚钱功能开发中", Toast.LENGTH_SHORT).show();
        } else if (vId == R.id.navDevice) {
            Toast.makeText(this, "设备管理功能开发中", Toast.LENGTH_SHORT).show();
        } else if (vId == R.id.navCommunity) {
        } else if (vId == R.id.navMine) {
            Intent intent = new Intent(this, PhoneLoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
        }
    }

    /**
     * 渲染分类标签到页面
     * 选中项：高亮背景 + 蓝色文字；未选中：普通背景 + 灰色文字
     */
    @SuppressLint("SetTextI18n")
    public final void renderCategories() {
        // Clearing first lets this method run again after the selection or the tag list changes
        // without stacking duplicate tags.
        categoryContainer.removeAllViews();

        for (int i = 0; i < categories.size(); i++) {
            CategoryTag cat = categories.get(i);
            TextView tag = new TextView(this);
            tag.setText(cat.name);
            tag.setTextSize(13);
            // Padding and margin go through dp so the tags keep the same physical size across
            // screen densities.
            tag.setPadding(dp(16), dp(8), dp(16), dp(8));

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMarginEnd(dp(8));
            tag.setLayoutParams(params);

            // 判断是否选中
            if (cat.id == selectedCategoryId) {
                // Tags are matched by id rather than by position, so the highlight follows the
                // category even if the list order changes. With selectedCategoryId 0, the leading
                // 全部 tag is highlighted.
                tag.setBackgroundResource(R.drawable.shape_tag_active);
                tag.setTextColor(0xFF007AFF);
            } else {
                // 未选中状态
                tag.setBackgroundResource(R.drawable.shape_tag_inactive);
                tag.setTextColor(0xFF8E8E93);
            }

            // 点击切换分类
            final int catId = cat.id;
            // Each tag gets its own listener holding that tag's id. The id is copied into a final
            // local so the value is fixed per tag.
            tag.setOnClickListener(new le(this, catId));

            categoryContainer.addView(tag);
        }
    }

    // ==================== 数据模型 ====================

    public static class CategoryTag {
        /**
         * Ids 0 and -1 are used for the 全部 and 野草口令 tags that parseCategories adds around the
         * server list.
         */
        public int id;
        public String name;
    }

    /**
     * One class covers both card kinds. dataType decides which field group parsePostItem fills and
     * which layout the adapter uses, and the unused group stays null or zero.
     */
    public static class PostItem {
        public int id;
        public String dataType;    // "post" 或 "fxm"

        // ===== 帖子字段（data_type="post"时使用）=====
        public String title;       // 帖子标题
        public String content;     // 帖子正文
        public String user;        // 作者昵称
        public String userPic;     // 作者头像URL（可能为空）
        public int typeId;         // 分类ID（对应 categories 列表的 id）
        public int groom;          // 标签：0=无 1=热门 2=推荐
        public int loveCount;      // 点赞数
        public int commentCount;   // 评论数
        public String imageUrls;   // 帖子图片URL，多张逗号分隔
        public String fxmCode;     // 关联的插件FXM代码
        public String createdAt;   // 发表时间字符串（格式 yyyy-MM-dd HH:mm:ss）

        // ===== FXM发布字段（data_type="fxm"时使用）=====
        public String appName;         // 插件名称
        public String appDescription;  // 插件描述
        public String shareCode;       // 分享码
        public String icon;            // 插件图标URL
        public String version;         // 版本号
        public int star;               // 评分（最多显示5星）
        public long publishTime;       // 发布时间戳（秒或毫秒）
        public boolean recommended;    // 是否推荐
    }

    /**
     * 圆形裁剪头像
     */
    public static class CircleCropTransform implements Transformation {
        /**
         * Crops the centered square, then paints it through a BitmapShader onto a fresh bitmap
         * inside a circle. For a 200×120 source, size is 120 and the crop starts at x = (200 −
         * 120) / 2 = 40, y = 0.
         */
        @Override
        public Bitmap transform(Bitmap source) {
            int size = Math.min(source.getWidth(), source.getHeight());
            Bitmap squared = Bitmap.createBitmap(source, (source.getWidth() - size) / 2,
                    (source.getHeight() - size) / 2, size, size);
            // createBitmap can hand back the source itself when the crop covers it entirely. The
            // source is therefore recycled here only when a separate copy was made.
            if (squared != source) {
                source.recycle();
            }
            Bitmap result = Bitmap.createBitmap(size, size, squared.getConfig());
            Canvas canvas = new Canvas(result);
            Paint paint = new Paint();
            paint.setShader(new BitmapShader(squared, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
            paint.setAntiAlias(true);
            float radius = size / 2.0f;
            canvas.drawCircle(radius, radius, radius, paint);
            // squared is no longer needed once it has been drawn. When it is the source itself,
            // this call also recycles the source, which the Picasso Transformation contract
            // expects whenever a new bitmap is returned.
            squared.recycle();
            return result;
        }

        @Override
        public String key() {
            // A constant key is enough because the transform has no parameters. Picasso combines
            // it with the request to form the cache key.
            return "circle";
        }
    }

    /**
     * 插件发布卡片专属ViewHolder（item_bbs_fxm.xml）
     */
    public class FxmViewHolder extends RecyclerView.ViewHolder {
        public ImageView icon;
        public ImageView iconDefault;
        public TextView recommendTag;
        public TextView name;
        public TextView version;
        public TextView stars;
        public TextView description;
        public TextView shareCode;
        public TextView copyButton;
        public TextView likeCount;
        public TextView commentCount;
        public TextView publishTime;

        public FxmViewHolder(@NonNull View itemView) {
            super(itemView);
            // All views are looked up once here, so binding a recycled row does no findViewById
            // work.
            icon = itemView.findViewById(R.id.ivIcon);
            iconDefault = itemView.findViewById(R.id.ivIconDefault);
            recommendTag = itemView.findViewById(R.id.tvRecommendTag);
            name = itemView.findViewById(R.id.tvName);
            version = itemView.findViewById(R.id.tvVersion);
            stars = itemView.findViewById(R.id.tvStars);
            description = itemView.findViewById(R.id.tvDescription);
            shareCode = itemView.findViewById(R.id.tvShareCode);
            copyButton = itemView.findViewById(R.id.btnCopy);
            likeCount = itemView.findViewById(R.id.tvLikeCount);
            commentCount = itemView.findViewById(R.id.tvCommentCount);
            publishTime = itemView.findViewById(R.id.tvPublishTime);
        }
    }

    /**
     * 普通帖子专属ViewHolder（item_bbs_post.xml）
     */
    public class PostViewHolder extends RecyclerView.ViewHolder {
        public ImageView avatar;
        public ImageView avatarDefault;
        public TextView userName;
        public TextView time;          // 时间（文字描述）
        public TextView category;      // 分类标签
        public TextView hotTag;        // 🔥热门 / 📢推荐 标签
        public TextView title;
        public TextView content;
        public View imageContainer;
        public ImageView image;
        public View fxmContainer;      // 插件代码容器
        public TextView fxmCode;
        public TextView copyFxmButton;
        public TextView likeCount;
        public TextView commentCount;
        public LinearLayout likeButton;
        public LinearLayout commentButton;
        public LinearLayout shareButton;

        public PostViewHolder(@NonNull View itemView) {
            super(itemView);
            // avatar and avatarDefault are null-checked in onBindViewHolder before use. The other
            // views found here are used without checks.
            avatar = itemView.findViewById(R.id.ivAvatar);
            avatarDefault = itemView.findViewById(R.id.ivAvatarDefault);
            userName = itemView.findViewById(R.id.tvUserName);
            time = itemView.findViewById(R.id.tvTime);
            category = itemView.findViewById(R.id.tvCategory);
            hotTag = itemView.findViewById(R.id.tvHotTag);
            title = itemView.findViewById(R.id.tvTitle);
            content = itemView.findViewById(R.id.tvContent);
            imageContainer = itemView.findViewById(R.id.imageContainer);
            image = itemView.findViewById(R.id.ivImage);
            fxmContainer = itemView.findViewById(R.id.fxmContainer);
            fxmCode = itemView.findViewById(R.id.tvFxmCode);
            copyFxmButton = itemView.findViewById(R.id.btnCopyFxm);
            likeCount = itemView.findViewById(R.id.tvLikeCount);
            commentCount = itemView.findViewById(R.id.tvCommentCount);
            likeButton = itemView.findViewById(R.id.btnLike);
            commentButton = itemView.findViewById(R.id.btnComment);
            shareButton = itemView.findViewById(R.id.btnShare);
        }
    }

    // ==================== CommunityAdapter ====================

    public class CommunityAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public int getItemCount() {
            // Counts the shared posts list directly, so the adapter holds no copy of its own.
            return posts.size();
        }

        @Override
        public int getItemViewType(int position) {
            // data_type="fxm" → 返回1（使用 item_bbs_fxm.xml）
            // 其他 → 返回0（使用 item_bbs_post.xml）
            if ("fxm".equals(posts.get(position).dataType)) {
                // These values must stay in step with onCreateViewHolder, which inflates the fxm
                // layout only for 1 and the post layout for anything else.
                return 1; // FxmViewHolder
            }
            return 0; // PostViewHolder
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // Both branches set every visibility and listener on each bind. RecyclerView reuses
            // holders, and without this a row would keep state from the item it showed before.
            PostItem item = posts.get(position);

            // ===== 插件发布卡片绑定 =====
            if (holder instanceof FxmViewHolder) {
                FxmViewHolder vh = (FxmViewHolder) holder;

                // 1. 插件名称
                vh.name.setText(item.appName);

                // 2. 版本号（显示格式: "V" + 版本号）
                vh.version.setText("V" + item.version);

                // 3. 分享码
                vh.shareCode.setText(item.shareCode);

                // 4. 点赞数、评论数
                vh.likeCount.setText(String.valueOf(item.loveCount));
                vh.commentCount.setText(String.valueOf(item.commentCount));

                // 5. 发布时间（显示格式: "⏰ 3小时前"）
                long timestamp = item.publishTime;
                // Starts as 刚刚, which stays when diff is under 60 seconds. This includes a
                // timestamp in the future, which makes diff negative.
                String publishText = "刚刚";
                if (timestamp == 0L) {
                    publishText = "未知";
                } else {
                    // 毫秒级时间戳转为秒
                    if (timestamp > 9999999999L) {
                        // Values above 9999999999, the largest 10-digit number, are taken as
                        // milliseconds. A 13-digit value is converted to seconds by this division,
                        // while any value of 10 digits or fewer is left as seconds.
                        timestamp /= 1000L;
                    }
                    long diff = System.currentTimeMillis() / 1000L - timestamp;
                    // For example, diff = 7300 falls in [3600, 86400) and gives 7300 / 3600 = 2,
                    // shown as 2小时前. The integer division rounds down.
                    if (diff >= 60L) {
                        if (diff < 3600L) {
                            publishText = diff / 60L + "分钟前";
                        } else if (diff < 86400L) {
                            publishText = diff / 3600L + "小时前";
                        } else if (diff < 604800L) {
                            publishText = diff / 86400L + "天前";
                        } else {
                            // After seven days (604800 seconds), the month and day are shown
                            // instead, with no leading zeros because of the M-d pattern.
                            Date date = new Date(timestamp * 1000L);
                            publishText = new SimpleDateFormat("M-d", Locale.getDefault()).format(date);
                        }
                    }
                }
                // The clock prefix is added in every case, including 未知 for a zero timestamp.
                vh.publishTime.setText("⏰ " + publishText);

                // 6. 推荐标签（只有 is_recommend=1 才显示）
                if (item.recommended) {
                    vh.recommendTag.setVisibility(View.VISIBLE);
                } else {
                    vh.recommendTag.setVisibility(View.GONE);
                }

                // 7. 星级评分（默认5星，最多显示5个★）
                StringBuilder starBuilder = new StringBuilder();
                // The value is clamped only from above, at 5. A zero or negative star skips the
                // loop and leaves the text empty.
                int starCount = Math.min(item.star, 5);
                for (int i = 0; i < starCount; i++) {
                    starBuilder.append("★");
                }
                vh.stars.setText(starBuilder.toString());

                // 8. 插件描述
                if (!TextUtils.isEmpty(item.appDescription)) {
                    vh.description.setVisibility(View.VISIBLE);
                    vh.description.setText(item.appDescription);
                } else {
                    vh.description.setVisibility(View.GONE);
                }

                // 9. 图标加载（网络图片或默认图标）
                if (!TextUtils.isEmpty(item.icon)) {
                    // 有图标URL：隐藏默认图标，显示ImageView加载网络图
                    vh.icon.setVisibility(View.VISIBLE);
                    vh.iconDefault.setVisibility(View.GONE);
                    // Glide is bound to the activity, so pending loads follow the activity's
                    // lifecycle.
                    Glide.with(CommunityActivity.this)
                            .load(item.icon).into(vh.icon);
                } else {
                    // 无图标URL：显示默认图标
                    vh.icon.setVisibility(View.GONE);
                    vh.iconDefault.setVisibility(View.VISIBLE);
                }

                // 10. 复制按钮点击
                vh.copyButton.setOnClickListener(new ne(vh, item));

                // The fxm card itself takes no clicks, and only its copy button reacts. The post
                // card below is different: its whole itemView gets a listener.
                vh.itemView.setClickable(false);
                vh.itemView.setFocusable(false);
            }
            // ===== 普通帖子卡片绑定 =====
            else if (holder instanceof PostViewHolder) {
                PostViewHolder vh = (PostViewHolder) holder;

                // ===== 用户昵称 =====
                String displayName = item.user;
                if (TextUtils.isEmpty(displayName)) {
                    displayName = "匿名";
                } else {
                    // 11位手机号打码显示
                    if (displayName.matches("^1[3-9]\\d{9}$")) {
                        // A name matching the 11-digit pattern has its 4th to 7th digits masked,
                        // so 13812345678 becomes 138****5678. Any other name passes through
                        // unchanged.
                        displayName = displayName.substring(0, 3) + "****" + displayName.substring(7);
                    }
                }
                vh.userName.setText(displayName);

                // ===== 时间：解析 yyyy-MM-dd HH:mm:ss 格式 =====
                String createdAt = item.createdAt;
                // Uses the same buckets as the fxm card: under 60 seconds or in the future stays
                // 刚刚. An empty createdAt shows an empty time.
                String timeText = "刚刚";
                if (TextUtils.isEmpty(createdAt)) {
                    timeText = "";
                } else {
                    try {
                        // Parsing uses the device's default locale and time zone, so the server
                        // string is read as local time.
                        Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(createdAt);
                        if (date != null) {
                            long diff = (System.currentTimeMillis() - date.getTime()) / 1000L;
                            if (diff >= 60L) {
                                if (diff < 3600L) {
                                    timeText = diff / 60L + "分钟前";
                                } else if (diff < 86400L) {
                                    timeText = diff / 3600L + "小时前";
                                } else if (diff < 604800L) {
                                    timeText = diff / 86400L + "天前";
                                } else {
                                    timeText = new SimpleDateFormat("M-d", Locale.getDefault()).format(date);
                                }
                            }
                        } else {
                            timeText = createdAt;
                        }
                    } catch (Exception e) {
                        // Any parse failure falls back to showing the raw createdAt string rather
                        // than hiding the time.
                        timeText = createdAt;
                    }
                }
                vh.time.setText(timeText);

                // ===== 帖子标题 =====
                vh.title.setText(item.title);

                // ===== 用户头像：直接用 user_pic 字段=====
                String picUrl = item.userPic;
                if (!TextUtils.isEmpty(picUrl)) {
                    // 补全相对路径为绝对URL
                    if (!picUrl.startsWith("http")) {
                        // Anything not starting with http, which also covers https, is treated as
                        // a path and prefixed with ApiConfig.baseUrl.
                        picUrl = ApiConfig.baseUrl + picUrl;
                    }
                    if (vh.avatar != null) {
                        vh.avatar.setVisibility(View.VISIBLE);
                        if (vh.avatarDefault != null) vh.avatarDefault.setVisibility(View.GONE);
                        // 圆形头像
                        RequestCreator request = Picasso.get().load(picUrl);
                        request.placeholder(R.drawable.ic_default_avatar);
                        request.error(R.drawable.ic_default_avatar);
                        request.transform(new CircleCropTransform());
                        // A null callback means nothing is notified on success or error.
                        request.into(vh.avatar, null);
                    }
                } else {
                    // 无头像 → 显示默认图标
                    if (vh.avatar != null) {
                        vh.avatar.setVisibility(View.GONE);
                    }
                    if (vh.avatarDefault != null) {
                        vh.avatarDefault.setVisibility(View.VISIBLE);
                    }
                }

                // ===== 帖子分类标签：按 typeId 查找分类名，找不到显示“其他” =====
                String typeName = "其他";
                // Finds the category by linear search on id. Before categories are parsed the list
                // is empty and every post shows 其他; a typeId of 0 matches the 全部 tag that
                // parseCategories puts first.
                for (CategoryTag cat : categories) {
                    if (cat.id == item.typeId) {
                        typeName = cat.name;
                        break;
                    }
                }
                vh.category.setText(typeName);

                // 给分类标签加背景（按分类ID取色）
                int[] catColors = {0xFF667EEA, 0xFFF093FB, 0xFF43E97B, 0xFFFFA502, 0xFF00D2D3, 0xFFFF6B6B};
                // The color cycles every six ids: typeId 7 gives 7 % 6 = 1, the second color in
                // the array.
                vh.category.setBackgroundColor(catColors[item.typeId % 6]);

                // 🔥热门 / 📢推荐 标签（groom 字段：1=热门 2=推荐）
                if (item.groom == 1) {
                    // Any groom value other than 1 or 2 hides the tag.
                    vh.hotTag.setVisibility(View.VISIBLE);
                    vh.hotTag.setText("🔥热门");
                    vh.hotTag.setBackgroundResource(R.drawable.shape_recommend_tag);
                } else if (item.groom == 2) {
                    vh.hotTag.setVisibility(View.VISIBLE);
                    vh.hotTag.setText("📢推荐");
                    // The recommend tag uses a plain color while the hot tag uses a drawable, so
                    // each branch sets its own background.
                    vh.hotTag.setBackgroundColor(0xFFFFA502);
                } else {
                    vh.hotTag.setVisibility(View.GONE);
                }

                // ===== 帖子正文 =====
                if (!TextUtils.isEmpty(item.content)) {
                    vh.content.setVisibility(View.VISIBLE);
                    vh.content.setText(item.content);
                } else {
                    vh.content.setVisibility(View.GONE);
                }

                // ===== 帖子图片（取第一张）=====
                if (!TextUtils.isEmpty(item.imageUrls)) {
                    // Only the first comma-separated URL is shown. For ' ,b.jpg' the trimmed first
                    // entry is empty, so the image area is hidden rather than falling back to the
                    // second URL.
                    String[] urls = item.imageUrls.split(",");
                    if (urls.length > 0 && !TextUtils.isEmpty(urls[0].trim())) {
                        vh.imageContainer.setVisibility(View.VISIBLE);
                        Glide.with(CommunityActivity.this)
                                .load(urls[0].trim())
                                .into(vh.image);
                    } else {
                        vh.imageContainer.setVisibility(View.GONE);
                    }
                } else {
                    vh.imageContainer.setVisibility(View.GONE);
                }

                // ===== 关联插件（fxm_code 卡片，最多50字符，超过显示省略号）=====
                if (!TextUtils.isEmpty(item.fxmCode) && !"0".equals(item.fxmCode)) {
                    vh.fxmContainer.setVisibility(View.VISIBLE);
                    // Longer codes are cut to their first 50 characters plus three dots, so a
                    // 60-character code shows 53 characters. The copy button's listener receives
                    // the full item.
                    String fxmDisplay = item.fxmCode.length() > 50
                            ? item.fxmCode.substring(0, 50) + "..."
                            : item.fxmCode;
                    vh.fxmCode.setText(fxmDisplay);
                    vh.copyFxmButton.setOnClickListener(new e2(vh, item));
                } else {
                    vh.fxmContainer.setVisibility(View.GONE);
                }

                // ===== 底部操作栏：点赞/评论/分享 =====
                vh.likeCount.setText(String.valueOf(item.loveCount));
                vh.commentCount.setText(String.valueOf(item.commentCount));

                // 点击整个卡片
                vh.itemView.setOnClickListener(new ne(vh, item));

                // 点赞
                vh.likeButton.setOnClickListener(new le1(vh));

                // 评论
                vh.commentButton.setOnClickListener(new je1(vh));

                // 分享
                vh.shareButton.setOnClickListener(new ie1(vh));
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // viewType comes from getItemViewType: 1 gives the fxm card, and any other value gives
            // the post card, matching the 0 returned for non-fxm items.
            if (viewType == 1) {
                // 插件发布卡片
                View view = ViewInflater.inflate(parent, R.layout.item_bbs_fxm, parent, false);
                return new FxmViewHolder(view);
            }
            // 普通帖子
            View view = ViewInflater.inflate(parent, R.layout.item_bbs_post, parent, false);
            return new PostViewHolder(view);
        }
    }

}
