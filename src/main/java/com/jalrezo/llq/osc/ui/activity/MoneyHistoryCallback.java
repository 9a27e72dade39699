/*
 * Passes isPoints false, so rows are marked as balance entries and share the points history's load
 * counter.
 */
package com.jalrezo.llq.osc.ui.activity;

/** A page of the balance history, read as the points history is. */
public class MoneyHistoryCallback extends PointsHistoryCallback {
    public MoneyHistoryCallback(PointsHistoryActivity activity, boolean isRefresh) {
        super(activity, isRefresh, false);
    }
}
