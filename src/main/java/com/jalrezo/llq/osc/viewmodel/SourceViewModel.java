package com.jalrezo.llq.osc.viewmodel;

import androidx.lifecycle.ViewModel;

import com.orhanobut.hawk.Hawk;

/** The video source (its address is the Hawk setting "source_url"). */
public class SourceViewModel extends ViewModel {
    public static final String DEFAULT_SOURCE = "http://127.0.0.1:8766/api.php/provide/vod/";

    public static String sourceUrl() {
        return Hawk.get("source_url", DEFAULT_SOURCE);
    }
}
