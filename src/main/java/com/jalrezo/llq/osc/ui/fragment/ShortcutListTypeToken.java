/*
 * Subclassing TypeToken keeps the List<ShortcutItem> element type at runtime for Gson
 * deserialization.
 */
package com.jalrezo.llq.osc.ui.fragment;

import com.google.gson.reflect.TypeToken;

import java.util.List;

public class ShortcutListTypeToken extends TypeToken<List<CustomHomeFragment.ShortcutItem>> {
    public ShortcutListTypeToken() {
    }
}
