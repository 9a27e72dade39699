/*
 * Base for pages that defer their setup: the layout is inflated in onCreateView, but init() runs
 * only on the first onResume. A page that is created but never shown therefore does no setup work.
 * It keeps the inflated root so subclasses can look up views, and it uses the same 360 dp AutoSize
 * basis as BaseActivity.
 */
package com.jalrezo.llq.osc.base;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.kingja.loadsir.core.LoadService;

import me.jessyan.autosize.internal.CustomAdapt;

/** A page whose layout is getLayoutResID(), set up by init() the first time it is shown (resumed). */
public abstract class BaseLazyFragment extends Fragment implements CustomAdapt {
    public Context context;
    public LoadService loadService;
    private View rootView;
    /**
     * Set when init() first runs and never cleared, so init() runs once per fragment instance even
     * if the page is resumed many times.
     */
    private boolean initialized;

    public abstract int getLayoutResID();

    public abstract void init();

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The context is kept from onAttach so subclasses can use it without calling
        // requireContext.
        this.context = context;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(getLayoutResID(), container, false);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!initialized) {
            initialized = true;
            init();
        }
    }

    /**
     * Searches only this page's inflated layout; rootView is null before onCreateView, so this
     * must not be called earlier.
     */
    public View findViewById(int id) {
        return rootView.findViewById(id);
    }

    @Override
    public boolean isBaseOnWidth() {
        return true;
    }

    @Override
    public float getSizeInDp() {
        return 360;
    }
}
