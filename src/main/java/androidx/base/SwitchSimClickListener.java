package androidx.base;

import android.view.View;

import com.jalrezo.llq.osc.ui.activity.PhoneLoginActivity;

/** Picks the next SIM's number for quick login. */
public class SwitchSimClickListener implements View.OnClickListener {
    public final PhoneLoginActivity activity;

    public SwitchSimClickListener(PhoneLoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (activity.phoneNumbers.isEmpty()) return;
        activity.selectedSimIndex = (activity.selectedSimIndex + 1) % activity.phoneNumbers.size();
        activity.updateLoginView();
    }
}
