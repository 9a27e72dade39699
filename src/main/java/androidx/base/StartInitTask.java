/*
 * Posts action get_config to app_auth with no token or sign, so it can run before anyone signs in.
 * Parsing and storing the reply are left to ConfigCallback.
 */
package androidx.base;

import com.jalrezo.llq.osc.ui.activity.StartActivity;

/** Start-up work: asks the server for the app's config, which ConfigCallback stores for UserService.getInitBean. */
public class StartInitTask implements Runnable {
    public final StartActivity activity;

    public StartInitTask(StartActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        new ApiRequest<String>(ApiUtils.buildUrl("app_auth")).params("action", "get_config").execute(new ConfigCallback());
    }
}
