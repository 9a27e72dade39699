package androidx.base;

import android.view.View;

import com.jalrezo.llq.osc.ui.activity.BindPhoneActivity;

/** A click, by constructor: 0 closes the bind-phone page. */
public class ca implements View.OnClickListener {
    public final int a;
    public final Object b;

    public ca(BindPhoneActivity activity) {
        this.a = 0;
        this.b = activity;
    }

    @Override
    public void onClick(View v) {
        switch (a) {
            case 0:
                ((BindPhoneActivity) b).finish();
                break;
        }
    }
}
