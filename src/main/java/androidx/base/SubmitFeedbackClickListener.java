package androidx.base;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.jalrezo.llq.osc.beanry.ReUserBean;
import com.jalrezo.llq.osc.ui.activity.MyFeedbackActivity;

import org.json.JSONException;
import org.json.JSONObject;

/** "My feedback"'s submit button: a form for the type and the text, sent to user_feedback. */
public class SubmitFeedbackClickListener implements View.OnClickListener {
    public static final String[] TYPES = {"功能建议", "问题反馈", "其他"};
    public final MyFeedbackActivity activity;

    public SubmitFeedbackClickListener(MyFeedbackActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        LinearLayout form = new LinearLayout(activity);
        form.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (20 * activity.getResources().getDisplayMetrics().density);
        form.setPadding(pad, pad / 2, pad, 0);
        Spinner type = new Spinner(activity);
        type.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, TYPES));
        EditText content = new EditText(activity);
        content.setHint("请描述您的问题或建议");
        content.setMinLines(3);
        form.addView(type);
        form.addView(content);
        new AlertDialog.Builder(activity)
                .setTitle("提交反馈")
                .setView(form)
                .setNegativeButton("取消", null)
                .setPositiveButton("提交", (dialog, which) -> {
                    String text = content.getText().toString().trim();
                    if (text.isEmpty()) {
                        Toast.makeText(activity, "请输入反馈内容", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    send(activity, "submit", "type", TYPES[type.getSelectedItemPosition()], "content", text);
                })
                .show();
    }

    /** Sends one user_feedback action with its params, shows the reply's message and reloads the list. */
    public static void send(MyFeedbackActivity a, String action, String... params) {
        ReUserBean user = UserService.getUser("");
        ApiRequest<String> request = new ApiRequest<String>(ApiUtils.buildUrl("user_feedback"))
                .params("token", user != null && user.msg != null ? user.msg.token : "")
                .params("action", action);
        for (int i = 0; i < params.length; i += 2) request.params(params[i], params[i + 1]);
        request.execute(new StringCallback() {
            @Override
            public void onSuccess(ApiResponse<String> response) {
                try {
                    JSONObject json = new JSONObject(response.body());
                    Toast.makeText(a, json.optString("msg"), Toast.LENGTH_SHORT).show();
                    if (json.optInt("code") == 1) a.loadFeedbacks();
                } catch (JSONException e) {
                    Toast.makeText(a, "操作失败", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(ApiResponse<String> response) {
                Toast.makeText(a, "网络请求失败", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
