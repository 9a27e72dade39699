/*
 * Dispatches a click among three screens by kind. The market path scans allGoods for the first
 * item of type money, selects its category and refilters, or shows a toast when there is none. The
 * email path checks the address pattern, disables Submit and posts bind_email with the token, a
 * timestamp in seconds and a sign. It hands the reply to OkReply together with the button, a
 * failure text and a step that writes the email into an info object.
 */
package androidx.base;

import android.util.Patterns;
import android.view.View;
import android.widget.Toast;

import com.jalrezo.llq.osc.ui.activity.BindEmailActivity;
import com.jalrezo.llq.osc.ui.activity.DeviceMarketActivity;
import com.jalrezo.llq.osc.ui.activity.ShareImageActivity;

public class he1 implements View.OnClickListener {
    /**
     * Fixed by the constructor to 0, 1 or 2, and read only in onClick.
     */
    public final int kind;
    public final Object target;

    /** The poster maker's "close preview". */
    public he1(ShareImageActivity activity) {
        kind = 0;
        target = activity;
    }

    /** The device market's recharge button: shows the category that sells balance ("money" goods). */
    public he1(DeviceMarketActivity activity) {
        kind = 1;
        target = activity;
    }

    /** Binds the typed email on the bind-email page. */
    public he1(BindEmailActivity activity) {
        kind = 2;
        target = activity;
    }

    @Override
    public void onClick(View v) {
        switch (kind) {
            case 0:
                ((ShareImageActivity) target).previewContainer.setVisibility(View.GONE);
                break;
            case 1:
                DeviceMarketActivity activity = (DeviceMarketActivity) target;
                // The first money item wins, and later ones are not looked at.
                for (DeviceMarketActivity.Goods good : activity.allGoods) {
                    if ("money".equals(good.type)) {
                        activity.selectedCategoryId = good.categoryId;
                        // The category list is notified so its new selection shows before the
                        // goods are refiltered.
                        activity.categoryAdapter.notifyDataSetChanged();
                        activity.filterGoods();
                        return;
                    }
                }
                Toast.makeText(activity, "暂无充值商品", Toast.LENGTH_SHORT).show();
                break;
            case 2:
                bindEmail((BindEmailActivity) target);
                break;
        }
    }

    private static void bindEmail(BindEmailActivity activity) {
        String email = EditTextHelper.getText(activity.emailInput);
        // Only the pattern is checked, on the text EditTextHelper returns; an empty field fails
        // it.
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            Toast.makeText(activity, "请输入正确的邮箱地址", Toast.LENGTH_SHORT).show();
            return;
        }
        // The button is disabled before the request and handed to OkReply along with the reply.
        activity.submitButton.setEnabled(false);
        new ApiRequest<String>(ApiUtils.buildUrl("bind_email"))
                .params("token", activity.token)
                .params("email", email)
                .params("t", System.currentTimeMillis() / 1000)
                .params("sign", SignHelper.sign("token=", activity.token))
                .execute(new OkReply(activity, activity.submitButton, "绑定失败", y1.bound(activity, info -> info.email = email)));
    }
}
