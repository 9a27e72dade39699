/*
 * Reads a video source's categories, pages of category videos and search results. Each call sends
 * a GET to sourceUrl() and sets its result on one of two LiveData fields; getList and search share
 * load and so share listResult. Any parse failure or failed request sets null instead of a partial
 * result.
 */
package com.jalrezo.llq.osc.viewmodel;

import androidx.base.GetRequest;
import androidx.base.SortData;
import androidx.base.StringCallback;
import androidx.base.ApiRequest;
import androidx.base.ApiResponse;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.jalrezo.llq.osc.beanry.VideoBean;
import com.orhanobut.hawk.Hawk;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The video source (its address is the Hawk setting "source_url"): getSort() posts its categories
 * to sortResult, getList(sort, page) posts one page of a category's videos to listResult; a failed
 * request posts null.
 */
public class SourceViewModel extends ViewModel {
    /**
     * Used only when the source_url setting is absent.
     */
    public static final String DEFAULT_SOURCE = "http://127.0.0.1:8766/api.php/provide/vod/";

    /** One page of a category's videos; page counts from 1. */
    public static class Page {
        public int page;
        public int pageCount;
        public List<VideoBean> list = new ArrayList<>();
    }

    public final MutableLiveData<SortData> sortResult = new MutableLiveData<>();
    public final MutableLiveData<Page> listResult = new MutableLiveData<>();

    /**
     * Read again on every request, so a changed setting applies to the next call.
     */
    public static String sourceUrl() {
        return Hawk.get("source_url", DEFAULT_SOURCE);
    }

    public void getSort() {
        new GetRequest<String>(sourceUrl()).params("ac", "list").execute(new StringCallback() {
            @Override
            public void onSuccess(ApiResponse<String> response) {
                SortData sort = new SortData();
                try {
                    // A missing or non-array "class" throws, and the whole result becomes null.
                    JSONArray classes = new JSONObject(response.body).getJSONArray("class");
                    for (int i = 0; i < classes.length(); i++) {
                        SortData.Category item = new SortData.Category();
                        // A missing type_id or type_name becomes an empty string.
                        item.id = classes.getJSONObject(i).optString("type_id");
                        item.name = classes.getJSONObject(i).optString("type_name");
                        sort.sortList.add(item);
                    }
                } catch (Exception e) {
                    sort = null;
                }
                // setValue, not postValue, so this callback has to run on the main thread.
                sortResult.setValue(sort);
            }

            @Override
            public void onError(ApiResponse<String> response) {
                sortResult.setValue(null);
            }
        });
    }

    public void getList(SortData.Category sortData, int page) {
        // Sends the category id as t and the page number as pg.
        load(new GetRequest<String>(sourceUrl()).params("ac", "videolist").params("t", sortData.id).params("pg", page), page);
    }

    /** The videos whose names hold the word, into listResult. */
    public void search(String word) {
        // Only the first page of results is requested, and it lands in listResult like any
        // category page.
        load(new GetRequest<String>(sourceUrl()).params("ac", "videolist").params("wd", word), 1);
    }

    private void load(ApiRequest<String> request, int page) {
        request.execute(new StringCallback() {
            @Override
            public void onSuccess(ApiResponse<String> response) {
                Page result = new Page();
                try {
                    JSONObject json = new JSONObject(response.body);
                    // The page falls back to the requested one. A missing pagecount falls back to
                    // the page, e.g. page 3 gives pageCount 3, so that page reads as the last.
                    result.page = json.optInt("page", page);
                    result.pageCount = json.optInt("pagecount", result.page);
                    // A missing "list" throws, so the whole page becomes null.
                    JSONArray list = json.getJSONArray("list");
                    for (int i = 0; i < list.length(); i++) {
                        JSONObject v = list.getJSONObject(i);
                        VideoBean video = new VideoBean();
                        video.id = v.optString("vod_id");
                        video.name = v.optString("vod_name");
                        video.pic = v.optString("vod_pic");
                        video.note = v.optString("vod_remarks");
                        video.url = v.optString("vod_play_url");
                        result.list.add(video);
                    }
                } catch (Exception e) {
                    // Videos already parsed are dropped; the observer gets null, not a partial
                    // page.
                    result = null;
                }
                listResult.setValue(result);
            }

            @Override
            public void onError(ApiResponse<String> response) {
                listResult.setValue(null);
            }
        });
    }
}
