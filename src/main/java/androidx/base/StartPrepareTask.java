/*
 * Calls ServerManager.getInstance only for its side effect, which creates the server holder and
 * starts the server on its fixed port if it is not yet running.
 */
package androidx.base;

import com.jalrezo.llq.osc.ui.activity.StartActivity;

/** Start-up work: starts the local web server (remote search and push), which the tabs stop on exit. */
public class StartPrepareTask implements Runnable {
    public final StartActivity activity;

    public StartPrepareTask(StartActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        ServerManager.getInstance();
    }
}
