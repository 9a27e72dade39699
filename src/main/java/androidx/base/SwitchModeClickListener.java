package androidx.base;

import android.view.View;

import com.jalrezo.llq.osc.ui.activity.PhoneLoginActivity;

/** Toggles the sign-in screen between account login and registration. */
public class SwitchModeClickListener implements View.OnClickListener {
    public final PhoneLoginActivity activity;

    public SwitchModeClickListener(PhoneLoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        PhoneLoginActivity a = activity;
        if (a.mode == 2) {
            a.switchToAccountMode();
            return;
        }
        a.switchToAccountMode();
        a.mode = 2;
        a.title.setText("注册账号");
        a.subtitle.setText("注册一个新账号");
        a.switchModeButton.setText("已有账号？立即登录");
        a.loginButton.setText("注册");
        a.accountInput.setHint("请输入用户名");
        a.passwordConfirmInput.setVisibility(View.VISIBLE);
        if (a.inviteCode > 0) {
            a.inviteCodeLayout.setVisibility(View.VISIBLE);
        } else {
            a.showInviteButton.setVisibility(View.VISIBLE);
        }
    }
}
