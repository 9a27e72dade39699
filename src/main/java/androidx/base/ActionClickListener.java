/*
 * Handles a linked account card's buttons in MobileHomeActivity and holds the shared request
 * helper for linked-account actions. A rename goes from the dialog to rename's empty check and
 * then to post. post's done callback updates the account object in place and refreshes the
 * adapter. post signs every request with the activity's token. It hands only a code-200 reply's
 * msg to done, and every other outcome ends in a toast.
 */
package androidx.base;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.jalrezo.llq.osc.ui.activity.DeviceControlActivity;
import com.jalrezo.llq.osc.ui.activity.MobileHomeActivity;

import org.json.JSONObject;

import java.util.function.Consumer;

/** A linked account's card buttons: action 0 renames the account, 1 opens its box's control screen. */
public class ActionClickListener implements View.OnClickListener {
    public final MobileHomeActivity.LinkedAccountAdapter adapter;
    public final MobileHomeActivity.LinkedAccount account;
    public final int action;

    public ActionClickListener(MobileHomeActivity.LinkedAccountAdapter adapter, MobileHomeActivity.LinkedAccount account, int action) {
        this.adapter = adapter;
        this.account = account;
        this.action = action;
    }

    @Override
    public void onClick(View v) {
        MobileHomeActivity activity = adapter.getActivity();
        // Any action other than 1 falls through to the rename dialog, so action 0 is never checked
        // explicitly.
        if (action == 1) {
            DeviceControlDialog.open(activity, DeviceControlActivity.class, account.deviceIp, account.name);
            return;
        }
        // The input starts with the current name; the trimmed text reaches rename only when the
        // positive button is pressed.
        EditText input = new EditText(activity);
        input.setText(account.name);
        new AlertDialog.Builder(activity)
                .setTitle("修改名称")
                .setView(input)
                .setNegativeButton("取消", null)
                .setPositiveButton("确定", (dialog, which) -> rename(activity, input.getText().toString().trim()))
                .show();
    }

    private void rename(MobileHomeActivity activity, String name) {
        if (name.isEmpty()) {
            Toast.makeText(activity, "名称不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        // When the reply's msg has no name, the typed name is kept as the account's new name.
        post(activity, "linked_rename", account, "name", name, msg -> {
            account.name = msg.optString("name", name);
            adapter.notifyDataSetChanged();
            Toast.makeText(activity, "修改成功", Toast.LENGTH_SHORT).show();
        });
    }

    /** Sends one action on a linked account (with key=value, if any); done gets the reply's msg. */
    public static void post(MobileHomeActivity activity, String act, MobileHomeActivity.LinkedAccount account,
                            String key, String value, Consumer<JSONObject> done) {
        String token = activity.getToken();
        // token, id, t (Unix seconds) and sign are always added in this order; a null token is
        // dropped by params instead of being sent.
        ApiRequest<String> request = new ApiRequest<String>(ApiUtils.buildUrl(act))
                .params("token", token)
                .params("id", account.accountId)
                .params("t", System.currentTimeMillis() / 1000)
                .params("sign", SignHelper.sign("token=", token));
        // With a null key the action is sent with no extra field.
        if (key != null) request.params(key, value);
        request.execute(new StringCallback() {
            @Override
            public void onSuccess(ApiResponse<String> response) {
                try {
                    JSONObject json = new JSONObject(CryptoUtils.decrypt(response.body));
                    if (json.optInt("code") == 200) {
                        JSONObject msg = json.optJSONObject("msg");
                        // done always gets an object, an empty one when the reply has no msg
                        // object, so callers can use opt methods without a null check.
                        done.accept(msg != null ? msg : new JSONObject());
                        return;
                    }
                    // Any non-200 code shows the server's msg, or a generic failure text when it
                    // has none, and done is not called.
                    Toast.makeText(activity, json.optString("msg", "操作失败"), Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    Toast.makeText(activity, "数据解析失败", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(ApiResponse<String> response) {
                Toast.makeText(activity, "网络错误，请稍后重试", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
