/*
 * Quick-login failure reuses AccountLoginErrorTask's handling unchanged for PhoneLoginActivity.
 */
package androidx.base;

import com.jalrezo.llq.osc.ui.activity.PhoneLoginActivity;

public class QuickLoginErrorTask extends AccountLoginErrorTask {
    public QuickLoginErrorTask(PhoneLoginActivity activity) {
        super(activity);
    }
}
