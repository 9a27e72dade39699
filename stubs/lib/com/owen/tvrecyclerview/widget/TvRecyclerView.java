// Stand-in for TvRecyclerView (com.owen.tvrecyclerview), which no registry serves: only the members the app calls.
package com.owen.tvrecyclerview.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView for the D-pad: tells its OnItemListener which item loses and which gains focus,
 * gives a tap on an item that has no click listener of its own to onItemClick, and hands a D-pad key
 * that would lead focus out of the list to its OnInBorderKeyEventListener first.
 */
public class TvRecyclerView extends RecyclerView {
    public interface OnItemListener {
        void onItemPreSelected(TvRecyclerView parent, View itemView, int position);

        void onItemSelected(TvRecyclerView parent, View itemView, int position);

        void onItemClick(TvRecyclerView parent, View itemView, int position);
    }

    public interface OnInBorderKeyEventListener {
        /** True when the key was taken; direction is one of View.FOCUS_UP/DOWN/LEFT/RIGHT. */
        boolean onInBorderKeyEvent(int direction, View focused);
    }

    private OnItemListener itemListener;
    private OnInBorderKeyEventListener borderListener;
    private View selected;

    public TvRecyclerView(Context context) {
        super(context);
    }

    public TvRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TvRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnItemListener(OnItemListener listener) {
        itemListener = listener;
    }

    public void setOnInBorderKeyEventListener(OnInBorderKeyEventListener listener) {
        borderListener = listener;
    }

    @Override
    public void requestChildFocus(View child, View focused) {
        super.requestChildFocus(child, focused);
        if (child == selected || itemListener == null) return;
        if (selected != null) itemListener.onItemPreSelected(this, selected, getChildAdapterPosition(selected));
        selected = child;
        itemListener.onItemSelected(this, child, getChildAdapterPosition(child));
    }

    @Override
    public void onChildAttachedToWindow(View child) {
        super.onChildAttachedToWindow(child);
        if (itemListener != null && !child.hasOnClickListeners()) {
            child.setOnClickListener(v -> {
                if (itemListener != null) itemListener.onItemClick(this, v, getChildAdapterPosition(v));
            });
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int direction = direction(event.getKeyCode());
        View focused = getFocusedChild() != null ? findFocus() : null;
        if (borderListener != null && event.getAction() == KeyEvent.ACTION_DOWN && direction != 0 && focused != null) {
            View next = focusSearch(focused, direction);
            if ((next == null || !isInside(next)) && borderListener.onInBorderKeyEvent(direction, focused)) return true;
        }
        return super.dispatchKeyEvent(event);
    }

    private boolean isInside(View view) {
        for (Object p = view.getParent(); p != null; p = ((View) p).getParent()) {
            if (p == this) return true;
            if (!(p instanceof View)) return false;
        }
        return false;
    }

    private static int direction(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                return View.FOCUS_UP;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                return View.FOCUS_DOWN;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                return View.FOCUS_LEFT;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return View.FOCUS_RIGHT;
            default:
                return 0;
        }
    }
}
