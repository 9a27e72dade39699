/*
 * Click listener for the account tab on the phone login screen; it only asks the activity to
 * switch to account mode.
 */
package androidx.base;

import android.view.View;

import com.jalrezo.llq.osc.ui.activity.PhoneLoginActivity;

public class AccountTabClickListener implements View.OnClickListener {
    public final PhoneLoginActivity activity;

    public AccountTabClickListener(PhoneLoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.switchToAccountMode();
    }
}
