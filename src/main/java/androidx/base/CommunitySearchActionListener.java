package androidx.base;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.jalrezo.llq.osc.ui.activity.CommunityActivity;

/** The community screen's search key: searches the typed keyword from page 1. */
public class CommunitySearchActionListener implements TextView.OnEditorActionListener {
    public final CommunityActivity activity;

    public CommunitySearchActionListener(CommunityActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId != EditorInfo.IME_ACTION_SEARCH) return false;
        activity.searchKeyword = v.getText().toString().trim();
        activity.page = 1;
        activity.hasMore = true;
        activity.loadPosts(true);
        return true;
    }
}
