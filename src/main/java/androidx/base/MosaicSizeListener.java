/*
 * Keeps the poster maker's mosaic size field in step with a seek bar and mirrors the value on a
 * label when one is bound.
 */
package androidx.base;

import android.widget.SeekBar;

import com.jalrezo.llq.osc.ui.activity.ShareImageActivity;

/** The poster maker's mosaic size: progress + 3. */
public class MosaicSizeListener implements SeekBar.OnSeekBarChangeListener {
    public final ShareImageActivity shareImage;

    public MosaicSizeListener(ShareImageActivity activity) {
        this.shareImage = activity;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Example: progress 0 gives size 3 and progress 10 gives 13, so any non-negative progress
        // yields a size of at least 3.
        shareImage.mosaicSize = progress + 3;
        // The label is optional; when it is absent only the field changes.
        if (shareImage.mosaicSizeValue != null) shareImage.mosaicSizeValue.setText(String.valueOf(shareImage.mosaicSize));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
