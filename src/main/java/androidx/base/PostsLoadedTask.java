/*
 * Runs on the screen's thread after a user_posts request returns. It clears the loading state,
 * parses the JSON body and turns each item into a Post, appending to the list or, on refresh,
 * replacing it. It then sets hasMore and page, which PostsScrollListener reads before asking for
 * the next page. Finally it shows either the list or the empty message.
 */
package androidx.base;

import android.annotation.SuppressLint;
import android.view.View;

import com.jalrezo.llq.osc.ui.activity.MyPostsActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Shows a page of "my posts" from user_posts' reply; a refresh replaces the list. */
public class PostsLoadedTask implements Runnable {
    public final MyPostsActivity activity;
    public final ApiResponse<?> response;
    public final boolean isRefresh;

    public PostsLoadedTask(MyPostsActivity activity, ApiResponse<?> response, boolean isRefresh) {
        this.activity = activity;
        this.response = response;
        this.isRefresh = isRefresh;
    }

    @SuppressLint("NotifyDataSetChanged")
    @Override
    public void run() {
        MyPostsActivity a = activity;
        // Cleared first so that every exit below, including a failed reply or a parse error, lets
        // the next page be requested.
        a.loading = false;
        a.swipeRefresh.setRefreshing(false);
        a.loadingView.setVisibility(View.GONE);
        try {
            // The body is cast to String. A reply whose code is not 1 shows its msg only on
            // refresh, so a list already on screen stays untouched when a later page fails.
            JSONObject json = new JSONObject((String) response.body());
            if (json.optInt("code") != 1) {
                if (isRefresh) MyPostsActivity.showEmptyMessage(a, json.optString("msg", "加载失败"));
                return;
            }
            JSONArray data = json.getJSONArray("data");
            if (isRefresh) a.posts.clear();
            for (int i = 0; i < data.length(); i++) {
                JSONObject item = data.getJSONObject(i);
                MyPostsActivity.Post post = new MyPostsActivity.Post();
                post.id = item.optInt("id");
                post.title = item.optString("title");
                post.content = item.optString("content");
                // Only the first entry of a comma-separated imgurl is kept: "a.jpg, b.jpg" gives
                // "a.jpg", and a missing imgurl gives an empty string.
                post.image = item.optString("imgurl").split(",")[0].trim();
                post.type = item.optString("type_name");
                post.loveCount = item.optInt("love");
                post.commentCount = item.optInt("comment");
                post.time = item.optString("created_at");
                a.posts.add(post);
            }
            // An empty page ends paging; page advances only past a page with data.
            a.hasMore = data.length() > 0;
            if (a.hasMore) a.page++;
            a.adapter.notifyDataSetChanged();
            if (a.posts.isEmpty()) {
                MyPostsActivity.showEmptyMessage(a, "暂无帖子");
            } else {
                a.emptyView.setVisibility(View.GONE);
                a.recyclerView.setVisibility(View.VISIBLE);
            }
        } catch (JSONException e) {
            if (isRefresh) MyPostsActivity.showEmptyMessage(a, "数据解析错误");
        }
    }
}
