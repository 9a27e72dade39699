package androidx.base;

import android.content.Intent;
import android.view.View;

import com.jalrezo.llq.osc.ui.activity.MyPostsActivity;
import com.jalrezo.llq.osc.ui.activity.PostCreateActivity;

/** "My posts"' add button: opens the post editor. */
public class ToolbarClickListener implements View.OnClickListener {
    public final MyPostsActivity activity;

    public ToolbarClickListener(MyPostsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.startActivity(new Intent(activity, PostCreateActivity.class));
    }
}
