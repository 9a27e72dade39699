/*
 * Confirms and deletes one post from the my-posts list. The click only opens an alert, and the
 * delete request runs from the alert's positive button with the stored user's token. The reply is
 * read as plain JSON, not decrypted, and code 1 means success.
 */
package androidx.base;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Toast;

import com.jalrezo.llq.osc.beanry.ReUserBean;
import com.jalrezo.llq.osc.ui.activity.MyPostsActivity;

import org.json.JSONException;
import org.json.JSONObject;

/** A row's delete button in "my posts": after a confirmation, deletes the post on the server and drops the row. */
public class PostDeleteClickListener implements View.OnClickListener {
    public final MyPostsActivity.PostAdapter.PostViewHolder holder;
    public final MyPostsActivity.Post post;

    public PostDeleteClickListener(MyPostsActivity.PostAdapter.PostViewHolder holder, MyPostsActivity.Post post, int position) {
        this.holder = holder;
        this.post = post;
    }

    @Override
    public void onClick(View v) {
        // The activity is taken from the row view's context, so the holder must belong to a
        // MyPostsActivity.
        MyPostsActivity a = (MyPostsActivity) holder.itemView.getContext();
        new AlertDialog.Builder(a)
                .setTitle("删除帖子")
                .setMessage("确定要删除这篇帖子吗？")
                .setNegativeButton("取消", null)
                .setPositiveButton("删除", (dialog, which) -> delete(a))
                .show();
    }

    private void delete(MyPostsActivity a) {
        // When no user or msg is stored, an empty token is sent instead of stopping.
        ReUserBean user = UserService.getUser("");
        new ApiRequest<String>(ApiUtils.buildUrl("bbs_delete"))
                .params("token", user != null && user.msg != null ? user.msg.token : "")
                .params("id", post.id)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(ApiResponse<String> response) {
                        try {
                            JSONObject json = new JSONObject(response.body());
                            // The server's msg is shown for every reply that parses, whether the
                            // delete succeeded or not.
                            Toast.makeText(a, json.optString("msg"), Toast.LENGTH_SHORT).show();
                            // Success here is code 1, not 200.
                            if (json.optInt("code") != 1) return;
                            // The row is found again: positions move as rows are removed.
                            int index = a.posts.indexOf(post);
                            // A post that is no longer in the list is skipped, so a repeated or
                            // late reply removes nothing.
                            if (index >= 0) {
                                a.posts.remove(index);
                                a.adapter.notifyItemRemoved(index);
                            }
                            // The empty message appears once the last post has been removed.
                            if (a.posts.isEmpty()) MyPostsActivity.showEmptyMessage(a, "暂无帖子");
                        } catch (JSONException e) {
                            // Only JSON parse errors are caught here.
                            Toast.makeText(a, "删除失败", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onError(ApiResponse<String> response) {
                        Toast.makeText(a, "网络请求失败", Toast.LENGTH_SHORT).show();
                    }
                });
    }
}
