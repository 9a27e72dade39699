/*
 * Switches the QR scanner's torch on or off through the legacy Camera API and shows the state on
 * the flash button.
 */
package androidx.base;

import android.hardware.Camera;
import android.view.View;

import com.jalrezo.llq.osc.ui.activity.QRScanActivity;

/** The scanner's flash button: turns the camera's torch on or off. */
public class ActivityClickListener implements View.OnClickListener {
    public final QRScanActivity activity;

    public ActivityClickListener(QRScanActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // When there is no camera the click does nothing, and flashOn is left unchanged.
        if (activity.camera == null) return;
        activity.flashOn = !activity.flashOn;
        Camera.Parameters params = activity.camera.getParameters();
        // The parameters are read, changed and written back, because the camera applies only what
        // setParameters receives.
        params.setFlashMode(activity.flashOn ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
        activity.camera.setParameters(params);
        activity.flashButton.setSelected(activity.flashOn);
    }
}
