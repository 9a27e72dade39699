package androidx.base;

import android.view.View;

import com.jalrezo.llq.osc.ui.activity.PointsHistoryActivity;

/** The history screen's balance tab. */
public class TabMoneyClickListener implements View.OnClickListener {
    public final PointsHistoryActivity activity;

    public TabMoneyClickListener(PointsHistoryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        TabPointsClickListener.select(activity, 1);
    }
}
