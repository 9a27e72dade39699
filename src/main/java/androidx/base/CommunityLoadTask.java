package androidx.base;

import android.annotation.SuppressLint;
import android.view.View;

import com.jalrezo.llq.osc.ui.activity.CommunityActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

/** The community screen's list load, run on its own thread: one bbs_list page, shown on the main thread. */
public class CommunityLoadTask implements Runnable {
    public final CommunityActivity activity;
    public final String url;
    public final boolean refresh;

    public CommunityLoadTask(CommunityActivity activity, String url, boolean refresh) {
        this.activity = activity;
        this.url = url;
        this.refresh = refresh;
    }

    @Override
    public void run() {
        CommunityActivity a = activity;
        // 0=全部, -1=野草口令 (share codes only), >0=分类
        FormBody form = new FormBody.Builder()
                .add("page", String.valueOf(a.page))
                .add("type_id", String.valueOf(Math.max(a.selectedCategoryId, 0)))
                .add("keyword", a.searchKeyword)
                .add("fxm_only", a.selectedCategoryId == -1 ? "1" : "0")
                .add("t", String.valueOf(System.currentTimeMillis() / 1000))
                .build();
        String body = null;
        try (Response response = ApiRequest.client.newCall(new Request.Builder().url(url).post(form).build()).execute()) {
            if (response.isSuccessful() && response.body() != null) body = response.body().string();
        } catch (Exception ignored) {
        }
        String result = body;
        a.runOnUiThread(() -> show(result));
    }

    @SuppressLint("NotifyDataSetChanged")
    private void show(String body) {
        CommunityActivity a = activity;
        a.loading = false;
        a.swipeRefreshLayout.setRefreshing(false);
        a.loadingStateView.setVisibility(View.GONE);
        try {
            if (body == null) throw new JSONException("no reply");
            JSONObject json = new JSONObject(body);
            JSONObject res = json.optJSONObject("res");
            if (res == null) {
                if (refresh) CommunityActivity.showEmpty(a, json.optString("message"));
                return;
            }
            JSONArray types = res.optJSONArray("categories");
            if (types != null) CommunityActivity.parseCategories(a, types);
            JSONArray data = res.optJSONArray("data");
            if (refresh) a.posts.clear();
            for (int i = 0; data != null && i < data.length(); i++) {
                a.posts.add(CommunityActivity.parsePostItem(a, data.getJSONObject(i)));
            }
            a.hasMore = data != null && data.length() > 0;
            if (a.hasMore) a.page++;
            a.communityAdapter.notifyDataSetChanged();
            if (a.posts.isEmpty()) {
                CommunityActivity.showEmpty(a, "暂无数据");
            } else {
                a.emptyStateView.setVisibility(View.GONE);
                a.recyclerView.setVisibility(View.VISIBLE);
            }
        } catch (JSONException e) {
            if (refresh) CommunityActivity.showEmpty(a, "加载失败，请检查网络");
        }
    }
}
