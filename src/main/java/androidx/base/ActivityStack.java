/*
 * Keeps a shared static stack of activities and finds one by its exact class.
 */
package androidx.base;

import android.app.Activity;

import java.util.Stack;

/** The stack of open activities, kept by the App's lifecycle callbacks. */
public class ActivityStack {
    public static final Stack<Activity> activities = new Stack<>();

    public static class Holder {
        public static final ActivityStack INSTANCE = new ActivityStack();
    }

    public Activity getActivity(Class<?> cls) {
        for (Activity activity : activities) {
            // Only the exact class matches, not a subclass; the first match from the bottom of the
            // stack is returned, or null when none matches.
            if (activity.getClass().equals(cls)) return activity;
        }
        return null;
    }
}
