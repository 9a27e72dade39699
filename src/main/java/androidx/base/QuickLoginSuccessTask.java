/*
 * Adds nothing to AccountLoginSuccessTask; it only passes the phone login screen and the reply on
 * to it.
 */
package androidx.base;

import com.jalrezo.llq.osc.ui.activity.PhoneLoginActivity;

/** A quick-login reply reads as any sign-in reply. */
public class QuickLoginSuccessTask extends AccountLoginSuccessTask {
    public QuickLoginSuccessTask(PhoneLoginActivity activity, ApiResponse<String> response) {
        super(activity, response);
    }
}
