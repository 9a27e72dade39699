/*
 * Calls startScanLineAnimation when run, so the start can be posted for later instead of happening
 * during setup.
 */
package androidx.base;

import com.jalrezo.llq.osc.ui.activity.QRScanActivity;

/** Starts the scan line once the overlay is laid out. */
public class ScanOverlayTask implements Runnable {
    public final QRScanActivity activity;

    public ScanOverlayTask(QRScanActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.startScanLineAnimation();
    }
}
