package androidx.base;

import android.content.Intent;
import android.view.View;

import com.jalrezo.llq.osc.ui.activity.CommunityActivity;
import com.jalrezo.llq.osc.ui.activity.PostCreateActivity;

/** A click listener that several screens build under this name; each constructor is one screen's. */
public class ge1 implements View.OnClickListener {
    private CommunityActivity community;

    /** The community screen's post button: opens the post editor. */
    public ge1(CommunityActivity activity) {
        this.community = activity;
    }

    @Override
    public void onClick(View v) {
        if (community != null) community.startActivity(new Intent(community, PostCreateActivity.class));
    }
}
