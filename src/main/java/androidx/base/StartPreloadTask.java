/*
 * Only a stored user with a non-empty token leads to runInBackground being called with act
 * user_info and that token; otherwise start-up goes on without a refresh.
 */
package androidx.base;

import com.jalrezo.llq.osc.beanry.ReUserBean;
import com.jalrezo.llq.osc.ui.activity.StartActivity;

/** Start-up work: a signed-in user's info is fetched anew in the background (see StartBackgroundTask). */
public class StartPreloadTask implements Runnable {
    public final StartActivity activity;

    public StartPreloadTask(StartActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        ReUserBean user = UserService.getUser("");
        if (user != null && user.msg != null && ApiUtils.isNotEmpty(user.msg.token)) activity.runInBackground("user_info", user.msg.token);
    }
}
