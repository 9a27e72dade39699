// Stand-in for the rewarded-video ad manager (the ad SDK can't be had): it keeps one "loaded" ad,
// and showing it plays nothing and reports the reward at once, so the ad task can run.
package androidx.base;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class RewardAdManager {
    private static final RewardAdManager instance = new RewardAdManager();
    public Context context;
    public boolean loaded;

    public static RewardAdManager getInstance() {
        return instance;
    }

    /** Sets the manager up. */
    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    /** Loads the next ad. */
    public void load() {
        loaded = context != null;
    }

    /** Shows the loaded ad; onReward runs on the main thread once it has been watched. */
    public void show(Activity activity, Runnable onReward) {
        if (!loaded) init(activity);
        loaded = false;
        new Handler(Looper.getMainLooper()).post(onReward);
        load();
    }
}
