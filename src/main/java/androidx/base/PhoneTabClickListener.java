/*
 * Sets the shared sign-in screen to phone sign-in by setting the activity's mode to 1 and
 * switching which views are shown.
 */
package androidx.base;

import android.view.View;

import com.hzllq.app.R;
import com.jalrezo.llq.osc.ui.activity.PhoneLoginActivity;

/** Switches the sign-in screen to the phone number and SMS code form. */
public class PhoneTabClickListener implements View.OnClickListener {
    public final PhoneLoginActivity activity;

    public PhoneTabClickListener(PhoneLoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        PhoneLoginActivity a = activity;
        // mode 1 is stored on the activity before any view changes.
        a.mode = 1;
        // All tabs are reset before this one is highlighted, so only the phone tab ends up with
        // the primary background.
        a.resetTabStyles();
        a.phoneTab.setBackgroundResource(R.drawable.shape_button_primary);
        a.phoneTab.setTextColor(a.getResources().getColor(android.R.color.white));
        a.title.setText("手机号登录");
        a.subtitle.setText("使用短信验证码登录");
        a.tip.setVisibility(View.GONE);
        a.switchModeButton.setVisibility(View.GONE);
        a.loginButton.setText("登录");
        // The account and password fields are hidden and the phone and code rows are shown; the
        // invite entry is hidden as well.
        a.accountInput.setVisibility(View.GONE);
        a.passwordInput.setVisibility(View.GONE);
        a.passwordConfirmInput.setVisibility(View.GONE);
        a.phoneInputLayout.setVisibility(View.VISIBLE);
        a.codeInputLayout.setVisibility(View.VISIBLE);
        a.showInviteButton.setVisibility(View.GONE);
        a.inviteCodeLayout.setVisibility(View.GONE);
    }
}
