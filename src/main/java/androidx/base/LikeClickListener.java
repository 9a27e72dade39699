/*
 * Toggles a like through the bbs_like endpoint and reports the state the server returns. onClick
 * passes the detail activity's token, postId and dataType into the static send. Its callback
 * writes isLiked and likeCount back before refreshLikeState redraws. send reports only through
 * shown or a toast, so it takes any Context and needs no activity.
 */
package androidx.base;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.jalrezo.llq.osc.ui.activity.PostDetailActivity;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.function.BiConsumer;

/** The detail's like button: likes or unlikes the post on the server and shows the new state. */
public class LikeClickListener implements View.OnClickListener {
    public final PostDetailActivity activity;

    public LikeClickListener(PostDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        send(activity, activity.token, activity.postId, activity.dataType, (liked, count) -> {
            activity.isLiked = liked;
            activity.likeCount = count;
            activity.refreshLikeState();
        });
    }

    /** Toggles the signed-in user's like of a post; shown gets the new state and count. */
    public static void send(Context context, String token, int postId, String dataType, BiConsumer<Boolean, Integer> shown) {
        // With no token, no request is made and shown is never called.
        if (TextUtils.isEmpty(token)) {
            Toast.makeText(context, "请先登录", Toast.LENGTH_SHORT).show();
            return;
        }
        new ApiRequest<String>(ApiUtils.buildUrl("bbs_like"))
                .params("token", token)
                .params("post_id", postId)
                .params("data_type", dataType)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(ApiResponse<String> response) {
                        try {
                            // This reply is parsed as plain JSON without decryption, and success
                            // is code 1 rather than the 200 that other replies in this code use.
                            JSONObject json = new JSONObject(response.body());
                            if (json.optInt("code") == 1) {
                                JSONObject data = json.getJSONObject("data");
                                // love is the new like count. A missing data object or field
                                // throws JSONException and falls to the failure toast below.
                                shown.accept(data.getBoolean("is_liked"), data.getInt("love"));
                            } else {
                                Toast.makeText(context, json.optString("msg", "操作失败"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            Toast.makeText(context, "操作失败", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onError(ApiResponse<String> response) {
                        // A network failure leaves the displayed like state untouched.
                        Toast.makeText(context, "网络请求失败", Toast.LENGTH_SHORT).show();
                    }
                });
    }
}
