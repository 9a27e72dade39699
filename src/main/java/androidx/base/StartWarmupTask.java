package androidx.base;

import com.bumptech.glide.Glide;
import com.jalrezo.llq.osc.ui.activity.StartActivity;

/** Start-up work: sets up the image loader off the main thread, before the first screen asks for it. */
public class StartWarmupTask implements Runnable {
    public final StartActivity activity;

    public StartWarmupTask(StartActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        Glide.get(activity.getApplicationContext());
    }
}
