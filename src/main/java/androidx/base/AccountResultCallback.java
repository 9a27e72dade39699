/*
 * Passes a result from the Activity Result API on to MobileSettingActivity's older-style
 * onActivityResult handler.
 */
package androidx.base;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import com.jalrezo.llq.osc.ui.activity.MobileSettingActivity;

/** Hands a result from the settings screen's second launcher to its onActivityResult. */
public class AccountResultCallback implements ActivityResultCallback<ActivityResult> {
    public final MobileSettingActivity activity;

    public AccountResultCallback(MobileSettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onActivityResult(ActivityResult result) {
        // The request code is always 0 here; only the result code and the data come from the
        // launched screen.
        activity.onActivityResult(0, result.getResultCode(), result.getData());
    }
}
