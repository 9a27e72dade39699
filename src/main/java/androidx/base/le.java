package androidx.base;

import android.view.View;

import com.jalrezo.llq.osc.ui.activity.CommunityActivity;

/** A click listener that several screens build under this name; each constructor is one screen's. */
public class le implements View.OnClickListener {
    private CommunityActivity community;
    private int id;

    /** A community category tag: shows that category from page 1. */
    public le(CommunityActivity activity, int categoryId) {
        this.community = activity;
        this.id = categoryId;
    }

    @Override
    public void onClick(View v) {
        if (community != null) {
            community.selectedCategoryId = id;
            community.page = 1;
            community.hasMore = true;
            community.renderCategories();
            community.loadPosts(true);
        }
    }
}
