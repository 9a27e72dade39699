/*
 * Click listener that finishes the post editor without setting a result.
 */
package androidx.base;

import android.view.View;

import com.jalrezo.llq.osc.ui.activity.PostCreateActivity;

public class BackButtonListener implements View.OnClickListener {
    public final PostCreateActivity activity;

    public BackButtonListener(PostCreateActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
    }
}
