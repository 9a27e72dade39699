// Stand-in for LoadSir (com.kingja.loadsir), which no registry serves: only the members the app calls.
package com.kingja.loadsir.core;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.kingja.loadsir.callback.Callback;

import java.util.HashMap;
import java.util.Map;

/**
 * Puts the target in a frame of its own; showCallback lays a Callback's screen over it (the target
 * hidden), showSuccess shows the target again. A tap on a state screen reloads.
 */
public class LoadService {
    private final View target;
    private final FrameLayout frame;
    private final Callback.OnReloadListener listener;
    private final Map<Class<? extends Callback>, View> screens = new HashMap<>();

    LoadService(View target, Callback.OnReloadListener listener) {
        this.target = target;
        this.listener = listener;
        frame = new FrameLayout(target.getContext());
        ViewGroup parent = (ViewGroup) target.getParent();
        if (parent != null) {
            int index = parent.indexOfChild(target);
            ViewGroup.LayoutParams params = target.getLayoutParams();
            parent.removeViewAt(index);
            parent.addView(frame, index, params);
        }
        frame.addView(target, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Any Callback class is built on first use here. LoadSir instead throws
     * IllegalArgumentException for a callback that was not added through its builder.
     */
    public void showCallback(Class<? extends Callback> type) {
        View screen = screens.get(type);
        if (screen == null) {
            Callback callback;
            try {
                callback = type.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException(type + " cannot be made", e);
            }
            screen = LayoutInflater.from(frame.getContext()).inflate(callback.onCreateView(), frame, false);
            screen.setOnClickListener(v -> {
                if (!callback.onReloadEvent(v.getContext(), v) && listener != null) listener.onReload(v);
            });
            screens.put(type, screen);
            frame.addView(screen);
        }
        for (Map.Entry<Class<? extends Callback>, View> e : screens.entrySet()) {
            e.getValue().setVisibility(e.getKey() == type ? View.VISIBLE : View.GONE);
        }
        target.setVisibility(View.INVISIBLE);
    }

    public void showSuccess() {
        for (View screen : screens.values()) screen.setVisibility(View.GONE);
        target.setVisibility(View.VISIBLE);
    }
}
