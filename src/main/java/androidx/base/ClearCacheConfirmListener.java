/*
 * Click handler for the clear-cache dialog's button on the settings screen.
 */
package androidx.base;

import android.content.DialogInterface;
import android.widget.Toast;

import com.jalrezo.llq.osc.ui.activity.MobileSettingActivity;

import java.io.File;

/** Empties the internal and external cache folders, then shows the new size. */
public class ClearCacheConfirmListener implements DialogInterface.OnClickListener {
    public final MobileSettingActivity activity;

    public ClearCacheConfirmListener(MobileSettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // getExternalCacheDir can return null when shared storage is unavailable, and that folder
        // is then skipped.
        for (File dir : new File[]{activity.getCacheDir(), activity.getExternalCacheDir()}) {
            File[] children = dir != null ? dir.listFiles() : null;
            if (children == null) continue;
            // The cache folders themselves stay in place; only their contents are passed to
            // deleteDirectory.
            for (File child : children) activity.deleteDirectory(child);
        }
        // Runs after the deletion so that the size shown is the one left afterwards.
        activity.updateCacheSize();
        Toast.makeText(activity, "缓存已清除", Toast.LENGTH_SHORT).show();
    }
}
