/*
 * Builds the poster images on a worker thread and hands them to the UI thread. run fetches the
 * items with a blocking OkHttp call and adds missing icons to the activity's shared bitmap cache.
 * It then renders a cover plus list pages and posts show, which replaces the activity's generated
 * bitmaps and share items and fills five previews. Any exception is posted as a toast with its
 * message. resetGenerateButton runs after both failure and success.
 */
package androidx.base;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.jalrezo.llq.osc.ui.activity.ShareImageActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Response;

/**
 * The poster maker's generation, on a worker thread: fetches the share codes (bbs_list, fxm_only=1),
 * downloads their icons, renders the cover and up to four list pages, then shows them.
 */
public class PosterGenerateTask implements Runnable {
    public final ShareImageActivity shareImage;
    public final String title;
    public final String description;

    public PosterGenerateTask(ShareImageActivity activity, String title, String description) {
        this.shareImage = activity;
        this.title = title;
        this.description = description;
    }

    @Override
    public void run() {
        try {
            List<ShareImageActivity.ShareItem> items = fetchItems();
            for (ShareImageActivity.ShareItem item : items) {
                // Icons that are already cached or have no URL are skipped; a failed download
                // returns null, is not cached, and is tried again on the next generation.
                if (!TextUtils.isEmpty(item.imageUrl) && !shareImage.bitmapCache.containsKey(item.imageUrl)) {
                    Bitmap icon = shareImage.downloadBitmap(item.imageUrl);
                    if (icon != null) shareImage.bitmapCache.put(item.imageUrl, icon);
                }
            }
            int style = shareImage.layoutStyle;
            // Styles 2, 4, 5 and 6 fit 12 items per page; every other style fits 6.
            int perPage = style == 2 || style == 4 || style == 5 || style == 6 ? 12 : 6;
            List<Bitmap> bitmaps = new ArrayList<>();
            bitmaps.add(shareImage.renderCoverBitmap(title, description));
            // The i == 0 term renders one empty page when there are no items. Example: 30 items at
            // 6 per page give pages starting at 0, 6, 12 and 18, then stop at five bitmaps, so
            // items 24 to 29 are not drawn; at 12 per page the pages start at 0, 12 and 24.
            for (int i = 0; bitmaps.size() < 5 && (i == 0 || i < items.size()); i += perPage) {
                bitmaps.add(shareImage.renderListBitmap(title, description,
                        items.subList(Math.min(i, items.size()), Math.min(i + perPage, items.size()))));
            }
            // Activity views and lists are changed only on the UI thread; items are passed along
            // so the copied text matches the pages.
            shareImage.runOnUiThread(() -> show(bitmaps, items));
        } catch (Exception e) {
            shareImage.runOnUiThread(() -> {
                Toast.makeText(shareImage, "生成失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                shareImage.resetGenerateButton();
            });
        }
    }

    private List<ShareImageActivity.ShareItem> fetchItems() throws IOException {
        ApiRequest<String> request = new GetRequest<String>(ApiUtils.buildUrl("bbs_list")).params("page", 1).params("type_id", 0)
                .params("keyword", "").params("fxm_only", 1).params("t", System.currentTimeMillis() / 1000);
        JsonObject reply;
        // A blocking call on the shared client built from the request's builder;
        // try-with-resources closes the response.
        try (Response response = ApiRequest.client.newCall(request.builder().build()).execute()) {
            reply = shareImage.gson.fromJson(response.body().string(), JsonObject.class);
        }
        // Success is a code whose text is "1". A null reply, which Gson returns for an empty body,
        // or any other code throws with the server's message or a default text.
        if (reply == null || !"1".equals(text(reply, "code"))) {
            String message = reply != null ? text(reply, "message") : null;
            throw new IOException(TextUtils.isEmpty(message) ? "加载失败" : message);
        }
        List<ShareImageActivity.ShareItem> items = new ArrayList<>();
        // Missing data, or data that is not an array, gives an empty list rather than an error.
        JsonArray data = reply.has("data") && reply.get("data").isJsonArray() ? reply.getAsJsonArray("data") : new JsonArray();
        for (JsonElement element : data) {
            JsonObject o = element.getAsJsonObject();
            ShareImageActivity.ShareItem item = new ShareImageActivity.ShareItem();
            // The title uses a non-empty name first, then title, then an empty string.
            item.title = !TextUtils.isEmpty(text(o, "name")) ? text(o, "name") : (text(o, "title") != null ? text(o, "title") : "");
            // The passcode uses a non-empty fxm, otherwise share_code, which may be null.
            item.passcode = !TextUtils.isEmpty(text(o, "fxm")) ? text(o, "fxm") : text(o, "share_code");
            item.version = text(o, "version") != null ? text(o, "version") : "";
            // A missing star rating defaults to 5.
            item.rating = o.has("star") ? o.get("star").getAsInt() : 5;
            // An item is marked recommended only when is_recommend reads exactly "1".
            item.recommended = "1".equals(text(o, "is_recommend"));
            item.imageUrl = text(o, "icon");
            items.add(item);
        }
        return items;
    }

    /** A field's text, or null when it is missing or null. */
    private static String text(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private void show(List<Bitmap> bitmaps, List<ShareImageActivity.ShareItem> items) {
        // The activity's lists are emptied and refilled in place, not swapped for new lists.
        shareImage.generatedBitmaps.clear();
        shareImage.generatedBitmaps.addAll(bitmaps);
        shareImage.shareItems.clear();
        shareImage.shareItems.addAll(items);
        ImageView[] previews = {shareImage.preview1, shareImage.preview2, shareImage.preview3,
                shareImage.preview4, shareImage.preview5};
        for (int i = 0; i < previews.length; i++) {
            // Previews beyond the bitmap count are hidden and cleared. Example: a cover plus two
            // pages shows previews 1 to 3 and hides 4 and 5.
            previews[i].setVisibility(i < bitmaps.size() ? View.VISIBLE : View.GONE);
            previews[i].setImageBitmap(i < bitmaps.size() ? bitmaps.get(i) : null);
        }
        shareImage.previewContainer.setVisibility(View.VISIBLE);
        shareImage.resetGenerateButton();
    }
}
