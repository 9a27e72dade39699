package androidx.base;

import android.view.View;

import com.jalrezo.llq.osc.ui.activity.PostCreateActivity;

/** The post editor's title: shows or hides the share-code field. */
public class TitleClickListener implements View.OnClickListener {
    public final PostCreateActivity activity;

    public TitleClickListener(PostCreateActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        int visibility = activity.fxmInput.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE;
        activity.fxmLabel.setVisibility(visibility);
        activity.fxmInput.setVisibility(visibility);
    }
}
