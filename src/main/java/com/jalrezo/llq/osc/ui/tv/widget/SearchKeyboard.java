/*
 * An on-screen keyboard for the remote. It builds one focusable text key per token, then passes
 * the token of each pressed key to the listener.
 */
package com.jalrezo.llq.osc.ui.tv.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.GridLayout;
import android.widget.TextView;

/**
 * The search page's on-screen keyboard for the remote: "清空" (token "clear"), "删除" ("backspace"),
 * then the letters a-z and the digits 0-9. A key press hands its token to the OnSearchKeyListener.
 * Each key carries its token as its tag.
 */
public class SearchKeyboard extends GridLayout {
    public interface OnSearchKeyListener {
        void onSearchKey(String key);
    }

    /**
     * Read when a key is pressed, so a listener set after construction still receives every press;
     * with none set, presses are ignored.
     */
    private OnSearchKeyListener listener;

    public SearchKeyboard(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 38 keys in six columns: six full rows, plus a seventh holding "8" and "9".
        setColumnCount(6);
        addKey("清空", "clear");
        addKey("删除", "backspace");
        // Letter keys show capitals, but their token is the lowercase letter.
        for (char c = 'a'; c <= 'z'; c++) addKey(String.valueOf(c).toUpperCase(), String.valueOf(c));
        for (char c = '0'; c <= '9'; c++) addKey(String.valueOf(c), String.valueOf(c));
    }

    public void setOnSearchKeyListener(OnSearchKeyListener listener) {
        this.listener = listener;
    }

    private void addKey(String label, String token) {
        TextView key = new TextView(getContext());
        key.setText(label);
        // The tag lets code that finds a key view read its token without knowing its label.
        key.setTag(token);
        key.setGravity(Gravity.CENTER);
        // Focusable, so the remote's arrow keys can move between keys.
        key.setFocusable(true);
        key.setPadding(12, 12, 12, 12);
        key.setOnClickListener(v -> {
            if (listener != null) listener.onSearchKey(token);
        });
        addView(key);
    }
}
