/*
 * First stage of the suggestions: it parses data.smartbox from the reply into a list. It always
 * hands that list, even when empty, to loadSuggestWords, so the second stage runs after a success,
 * a parse failure or a network error alike.
 */
package androidx.base;

import com.jalrezo.llq.osc.ui.activity.SearchActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The smart-box suggestions for a keyword: collects data.smartbox[].title, then asks the second
 * suggestion service (SearchActivity.loadSuggestWords), which adds its words and shows them all.
 */
public class SmartboxSuggestCallback extends StringCallback {
    public final SearchActivity activity;
    public final String keyword;

    public SmartboxSuggestCallback(SearchActivity activity, String keyword) {
        this.activity = activity;
        this.keyword = keyword;
    }

    @Override
    public void onSuccess(ApiResponse<String> response) {
        ArrayList<String> words = new ArrayList<>();
        try {
            JSONArray items = new JSONObject(response.body).getJSONObject("data").getJSONArray("smartbox");
            for (int i = 0; i < items.length(); i++) {
                String title = items.getJSONObject(i).optString("title").trim();
                // Titles are trimmed, blanks are dropped and duplicates skipped, keeping
                // first-seen order: " TV ", "TV", "" gives ["TV"].
                if (!title.isEmpty() && !words.contains(title)) words.add(title);
            }
        } catch (Exception ignored) {
        }
        SearchActivity.loadSuggestWords(activity, keyword, words);
    }

    @Override
    public void onError(ApiResponse<String> response) {
        SearchActivity.loadSuggestWords(activity, keyword, new ArrayList<>());
    }
}
