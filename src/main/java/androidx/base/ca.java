package androidx.base;

import android.view.View;

import com.jalrezo.llq.osc.ui.activity.BindPhoneActivity;
import com.jalrezo.llq.osc.ui.activity.CommunityActivity;

/** A click listener that several screens build under this name; each constructor is one screen's. */
public class ca implements View.OnClickListener {
    public final int kind;
    public final Object a;

    /** The community search's clear button: clears the keyword and reloads. */
    public ca(CommunityActivity activity) {
        kind = 0;
        a = activity;
    }

    /** Closes the bind-phone page. */
    public ca(BindPhoneActivity activity) {
        kind = 1;
        a = activity;
    }

    @Override
    public void onClick(View v) {
        switch (kind) {
            case 0:
                CommunityActivity community = (CommunityActivity) a;
                community.searchInput.setText("");
                community.searchKeyword = "";
                community.page = 1;
                community.hasMore = true;
                community.loadPosts(true);
                break;
            case 1:
                ((BindPhoneActivity) a).finish();
                break;
        }
    }
}
