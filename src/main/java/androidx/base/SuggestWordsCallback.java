package androidx.base;

import com.jalrezo.llq.osc.ui.activity.SearchActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The suggest service's words for a keyword (data[].name), added to the words found so far; shown as
 * the related words when there are any and the box still holds that keyword, else the words already
 * shown stay.
 */
public class SuggestWordsCallback extends StringCallback {
    public final SearchActivity activity;
    public final ArrayList<String> wordList;
    public final String keyword;

    public SuggestWordsCallback(SearchActivity activity, ArrayList<String> wordList, String keyword) {
        this.activity = activity;
        this.wordList = wordList;
        this.keyword = keyword;
    }

    @Override
    public void onSuccess(ApiResponse<String> response) {
        try {
            JSONArray items = new JSONObject(response.body).getJSONArray("data");
            for (int i = 0; i < items.length(); i++) {
                String name = items.getJSONObject(i).optString("name").trim();
                if (!name.isEmpty() && !wordList.contains(name)) wordList.add(name);
            }
        } catch (Exception ignored) {
        }
        show();
    }

    @Override
    public void onError(ApiResponse<String> response) {
        show();
    }

    private void show() {
        if (wordList.size() > 0 && keyword.equals(activity.searchInput.getText().toString())) {
            activity.setHotTitle("相关词");
            activity.setWordList(wordList);
        }
    }
}
