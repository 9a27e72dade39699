/*
 * Shared click listener. The Activity constructor makes it a plain close button, and the
 * PostCreateActivity constructor makes it the post editor's submit action. submit checks the
 * editor's fields and builds a bbs_publish request. It disables the submit button while the
 * request runs and enables it on any reply. This reply is parsed as plain JSON without decryption,
 * and success is code 1.
 */
package androidx.base;

import android.app.Activity;
import android.view.View;
import android.widget.Toast;

import com.jalrezo.llq.osc.beanry.ReUserBean;
import com.jalrezo.llq.osc.ui.activity.PostCreateActivity;

import org.json.JSONException;
import org.json.JSONObject;

/** Finishes the activity; for the post editor's button it submits the post instead. */
public class BackClickListener implements View.OnClickListener {
    public final Activity activity;
    /**
     * Set only by the PostCreateActivity constructor; when it is non-null, a click submits instead
     * of finishing.
     */
    public PostCreateActivity post;

    public BackClickListener(Activity activity) {
        this.activity = activity;
    }

    public BackClickListener(PostCreateActivity activity) {
        this.activity = activity;
        this.post = activity;
    }

    @Override
    public void onClick(View v) {
        if (post != null) {
            submit();
            return;
        }
        activity.finish();
    }

    /** Posts the title, content, category, share code and picked image; RESULT_OK when it is up. */
    private void submit() {
        long now = System.currentTimeMillis();
        // Clicks within one second of the last accepted one are ignored, e.g. taps at 0 ms and 600
        // ms send one request.
        if (now - post.lastClickTime < 1000) return;
        post.lastClickTime = now;
        String title = post.titleInput.getText().toString().trim();
        String content = post.contentInput.getText().toString().trim();
        if (title.isEmpty()) {
            Toast.makeText(post, "请输入标题", Toast.LENGTH_SHORT).show();
            return;
        }
        if (content.isEmpty()) {
            Toast.makeText(post, "请输入内容", Toast.LENGTH_SHORT).show();
            return;
        }
        // currentTypeIndex must point into columnList, so an empty list always stops here.
        if (post.currentTypeIndex >= post.columnList.size()) {
            Toast.makeText(post, "请选择分类", Toast.LENGTH_SHORT).show();
            return;
        }
        ReUserBean user = UserService.getUser("");
        // A missing user or msg sends an empty token instead of stopping; fxm is sent trimmed and
        // may be empty.
        ApiRequest<String> request = new ApiRequest<String>(ApiUtils.buildUrl("bbs_publish"))
                .params("token", user != null && user.msg != null ? user.msg.token : "")
                .params("type_id", post.columnList.get(post.currentTypeIndex).id)
                .params("title", title)
                .params("content", content)
                .params("fxm", post.fxmInput.getText().toString().trim());
        // An image makes the request multipart.
        if (post.imageFile != null) request.params("image", post.imageFile);
        // Disabled before sending, so another submit cannot start until a reply or failure
        // arrives.
        post.submitButton.setEnabled(false);
        request.execute(new StringCallback() {
            @Override
            public void onSuccess(ApiResponse<String> response) {
                post.submitButton.setEnabled(true);
                try {
                    JSONObject json = new JSONObject(response.body());
                    // The server's msg is shown for every parsed reply, whether it succeeded or
                    // not.
                    Toast.makeText(post, json.optString("msg"), Toast.LENGTH_SHORT).show();
                    if (json.optInt("code") == 1) {
                        post.setResult(Activity.RESULT_OK);
                        post.finish();
                    }
                } catch (JSONException e) {
                    Toast.makeText(post, "发布失败", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(ApiResponse<String> response) {
                post.submitButton.setEnabled(true);
                Toast.makeText(post, "网络请求失败", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
