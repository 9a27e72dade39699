package androidx.base;

import android.view.View;

import com.jalrezo.llq.osc.ui.activity.BindEmailActivity;

/** A click, by constructor: 0 closes the bind-email page. */
public class ie1 implements View.OnClickListener {
    public final int a;
    public final Object b;

    public ie1(BindEmailActivity activity) {
        this.a = 0;
        this.b = activity;
    }

    @Override
    public void onClick(View v) {
        switch (a) {
            case 0:
                ((BindEmailActivity) b).finish();
                break;
        }
    }
}
