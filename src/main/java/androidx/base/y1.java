/*
 * Routes clicks for the bind-phone page, the chat room's back button and chat dialogs' close
 * buttons, chosen by constructor. The bind path checks the form, sends a bind_phone request, and
 * on success runs the Runnable built by bound, which updates the stored user and closes the page.
 * bound is package-visible, so other pages can reuse it, each passing a Consumer that sets its own
 * field.
 */
package androidx.base;

import android.app.Activity;
import android.view.View;
import android.widget.Toast;

import com.jalrezo.llq.osc.beanry.ReUserBean;
import com.jalrezo.llq.osc.ui.activity.BindPhoneActivity;

import android.app.Dialog;
import java.util.function.Consumer;
import com.jalrezo.llq.osc.ui.activity.ChatRoomActivity;

/** A click, by constructor: 0 binds the typed phone with its SMS code on the bind-phone page. */
public class y1 implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public y1(BindPhoneActivity activity) {
        this.kind = 0;
        this.target = activity;
    }

    /** The chat room's back button. */
    public y1(ChatRoomActivity activity) {
        this.kind = 1;
        this.target = activity;
    }

    /** A chat dialog's close button. */
    public y1(Dialog dialog) {
        this.kind = 2;
        this.target = dialog;
    }

    @Override
    public void onClick(View v) {
        switch (kind) {
            case 0:
                bindPhone((BindPhoneActivity) target);
                break;
            case 1:
                ((ChatRoomActivity) target).finish();
                break;
            case 2:
                ((Dialog) target).dismiss();
                break;
        }
    }

    private static void bindPhone(BindPhoneActivity activity) {
        String phone = EditTextHelper.getText(activity.phoneInput);
        String code = EditTextHelper.getText(activity.codeInput);
        // Accepts exactly 11 digits that start with 1: "13800000000" passes, while "2380000000" or
        // a 10-digit number is rejected.
        if (!phone.matches("1\\d{10}")) {
            Toast.makeText(activity, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
            return;
        }
        // The checks run in a fixed order, phone then code-sent then code, so the user sees the
        // first problem only.
        if (!activity.codeSent) {
            Toast.makeText(activity, "请先获取验证码", Toast.LENGTH_SHORT).show();
            return;
        }
        if (code.isEmpty()) {
            Toast.makeText(activity, "请输入验证码", Toast.LENGTH_SHORT).show();
            return;
        }
        // The button is disabled before the request so it cannot be sent twice; OkReply receives
        // the same button for the reply.
        activity.submitButton.setEnabled(false);
        new ApiRequest<String>(ApiUtils.buildUrl("bind_phone"))
                .params("token", activity.token)
                .params("phone", phone)
                .params("code", code)
                .params("t", System.currentTimeMillis() / 1000)
                .params("sign", SignHelper.sign("token=", activity.token))
                .execute(new OkReply(activity, activity.submitButton, "绑定失败", bound(activity, info -> info.phone = phone)));
    }

    /** After a bind: the stored user takes the bound value (store sets it); the page closes with RESULT_OK. */
    static Runnable bound(Activity activity, Consumer<ReUserBean.MsgDTO.InfoDTO> store) {
        return () -> {
            ReUserBean user = UserService.getUser("");
            // The stored user is changed and saved only if the whole msg.info chain exists. The
            // success toast, RESULT_OK and finish happen in every case.
            if (user != null && user.msg != null && user.msg.info != null) {
                store.accept(user.msg.info);
                UserService.saveUser(user);
            }
            Toast.makeText(activity, "绑定成功", Toast.LENGTH_SHORT).show();
            activity.setResult(Activity.RESULT_OK);
            activity.finish();
        };
    }
}
