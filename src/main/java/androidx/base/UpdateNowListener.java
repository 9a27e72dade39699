package androidx.base;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.jalrezo.llq.osc.ui.activity.MainTabActivity;

/** The update dialog's "立即更新": opens the new version's download address. */
public class UpdateNowListener implements DialogInterface.OnClickListener {
    public final MainTabActivity activity;
    public final String url;

    public UpdateNowListener(MainTabActivity activity, String url) {
        this.activity = activity;
        this.url = url;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
