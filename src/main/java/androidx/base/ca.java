package androidx.base;

import android.view.View;

import com.jalrezo.llq.osc.ui.activity.CommunityActivity;

/** A click listener that several screens build under this name; each constructor is one screen's. */
public class ca implements View.OnClickListener {
    private CommunityActivity community;

    /** The community search's clear button: clears the keyword and reloads. */
    public ca(CommunityActivity activity) {
        this.community = activity;
    }

    @Override
    public void onClick(View v) {
        if (community != null) {
            community.searchInput.setText("");
            community.searchKeyword = "";
            community.page = 1;
            community.hasMore = true;
            community.loadPosts(true);
        }
    }
}
