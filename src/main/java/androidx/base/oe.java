/*
 * Runs one of two UI updates on the caller's thread, chosen by constructor: reporting a failed
 * add_points request on the task tab, or putting the poster maker into its busy state. Both
 * branches touch views, so the Runnable must be posted to the main thread.
 */
package androidx.base;

import android.widget.Toast;

import com.jalrezo.llq.osc.ui.activity.ShareImageActivity;
import com.jalrezo.llq.osc.ui.fragment.TaskFragment;

public class oe implements Runnable {
    public final int kind;
    public final Object target;

    /** add_points failed on the network. */
    public oe(TaskFragment fragment) {
        kind = 0;
        target = fragment;
    }

    /** The poster maker's busy state while the posters are made. */
    public oe(ShareImageActivity activity) {
        kind = 1;
        target = activity;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                TaskFragment f = (TaskFragment) target;
                TaskFragment.dismissProgress(f);
                // Closes the progress indicator first so it does not stay on screen behind the
                // network-error toast.
                Toast.makeText(f.getContext(), "网络错误，请稍后重试", Toast.LENGTH_SHORT).show();
                break;
            case 1:
                ShareImageActivity shareImage = (ShareImageActivity) target;
                // The generating flag and the disabled button together stop a second generation
                // from starting while posters are still being made.
                shareImage.generating = true;
                shareImage.generateButton.setText("生成中...");
                shareImage.generateButton.setEnabled(false);
                break;
        }
    }
}
