package androidx.base;

import android.app.DatePickerDialog;
import android.view.View;

import com.jalrezo.llq.osc.ui.activity.ShareImageActivity;

import java.util.Calendar;

/** The poster maker's date: a date picker on its calendar. */
public class le1 implements View.OnClickListener {
    public final ShareImageActivity shareImage;

    public le1(ShareImageActivity activity) {
        this.shareImage = activity;
    }

    @Override
    public void onClick(View v) {
        Calendar c = shareImage.calendar;
        new DatePickerDialog(shareImage, (picker, year, month, day) -> {
            c.set(year, month, day);
            shareImage.updateDateText();
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
    }
}
