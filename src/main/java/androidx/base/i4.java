package androidx.base;

import android.app.Activity;

import java.util.Stack;

/** The stack of open activities, kept by the App's lifecycle callbacks. */
public class i4 {
    public static final Stack<Activity> a = new Stack<>();

    public static class b {
        public static final i4 a = new i4();
    }

    public Activity getActivity(Class<?> cls) {
        for (Activity activity : a) {
            if (activity.getClass().equals(cls)) return activity;
        }
        return null;
    }
}
