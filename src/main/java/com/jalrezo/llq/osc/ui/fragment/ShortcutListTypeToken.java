package com.jalrezo.llq.osc.ui.fragment;

import androidx.base.x81;

import java.util.List;

// x81<List<CustomHomeFragment.ShortcutItem>>
public class ShortcutListTypeToken extends x81<List<CustomHomeFragment.ShortcutItem>> {
    /**
     * The subclass keeps List<ShortcutItem> as its generic superclass, which is readable at
     * runtime.
     */
    public ShortcutListTypeToken(CustomHomeFragment homeFragment) {
    }
}
