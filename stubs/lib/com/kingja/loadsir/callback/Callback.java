// Stand-in for LoadSir (com.kingja.loadsir), which no registry serves: only the members the app calls.
package com.kingja.loadsir.callback;

import android.content.Context;
import android.view.View;

/** One state screen (loading, empty, ...) shown over a registered view; its layout is onCreateView(). */
public abstract class Callback {
    public interface OnReloadListener {
        void onReload(View v);
    }

    public abstract int onCreateView();

    /** True when a tap on this screen is taken here and reloads nothing. */
    public boolean onReloadEvent(Context context, View view) {
        return false;
    }
}
