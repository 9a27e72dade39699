/*
 * Handles the category-list reply for PostCreateActivity. The plain JSON body's res.categories
 * array becomes BbsCategory items in the activity's columnList, and populateSpinner then redraws
 * the choice. A parse error or a failed request only shows a toast.
 */
package com.jalrezo.llq.osc.ui.activity;

import android.widget.Toast;

import androidx.base.StringCallback;
import androidx.base.ApiResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Fills the post editor's categories from bbs_list's reply. */
public class CategoryListCallback extends StringCallback {
    public final PostCreateActivity activity;

    public CategoryListCallback(PostCreateActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(ApiResponse<String> response) {
        try {
            // The body is read as plain JSON, unlike the decrypted replies elsewhere. A missing
            // res or categories key throws JSONException into the toast branch.
            JSONArray types = new JSONObject(response.body()).getJSONObject("res").getJSONArray("categories");
            // Cleared first, so a repeated load replaces the list rather than appending to it.
            activity.columnList.clear();
            for (int i = 0; i < types.length(); i++) {
                PostCreateActivity.BbsCategory category = new PostCreateActivity.BbsCategory();
                category.id = types.getJSONObject(i).getInt("id");
                category.name = types.getJSONObject(i).getString("name");
                activity.columnList.add(category);
            }
            PostCreateActivity.populateSpinner(activity);
        } catch (JSONException e) {
            Toast.makeText(activity, "分类加载失败", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onError(ApiResponse<String> response) {
        Toast.makeText(activity, "分类加载失败", Toast.LENGTH_SHORT).show();
    }
}
