/*
 * Sets up process-wide state once when the app starts, before any activity is created. Hawk
 * storage is initialised first, because the dark-mode choice and the API base URL are both read
 * from it. The database is then initialised, and lifecycle callbacks keep ActivityStack listing
 * every activity that has been created but not yet destroyed.
 */
package com.jalrezo.llq.osc.base;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.base.ApiConfig;
import androidx.base.AppDatabase;
import androidx.base.ActivityStack;

import com.orhanobut.hawk.Hawk;

public class App extends Application {
    /**
     * Assigned at the start of onCreate, so it is null until the Application has been created.
     */
    public static App instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        Hawk.init(this).build();
        // Setting the night mode here, before the first activity is created, means no screen has
        // to be recreated to apply it; without a stored value the app uses light mode.
        AppCompatDelegate.setDefaultNightMode(Hawk.get("dark_mode", false) ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
        // Without a stored "api_url", requests use ApiConfig.DEFAULT_URL.
        ApiConfig.baseUrl = Hawk.get("api_url", ApiConfig.DEFAULT_URL);
        AppDatabase.init(this);
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                // Activities are pushed as they are created and removed when they are destroyed,
                // whatever their position, so the stack never holds an activity that has been
                // destroyed.
                ActivityStack.activities.push(activity);
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                ActivityStack.activities.remove(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }
        });
    }
}
