package androidx.base;

import android.widget.Toast;

import androidx.fragment.app.Fragment;

/** A toast from a fragment (duration as Toast's), none once it has no context. */
public class FragmentToast {
    public static void show(Fragment fragment, String text, int duration) {
        if (fragment.getContext() != null) Toast.makeText(fragment.getContext(), text, duration).show();
    }
}
