/*
 * Keeps the community search's clear button in step with the field: visible while there is any
 * text, gone when it is empty. Only afterTextChanged acts; TextWatcher requires the other two
 * callbacks.
 */
package androidx.base;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import com.jalrezo.llq.osc.ui.activity.CommunityActivity;

/** Shows the community search's clear button while there is text. */
public class SearchClearWatcher implements TextWatcher {
    public final CommunityActivity activity;

    public SearchClearWatcher(CommunityActivity activity) {
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // GONE rather than INVISIBLE, so the button frees its space while the field is empty.
        activity.searchClearButton.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
    }
}
