/*
 * Defines LoadSir's loading state from the loadsir_loading layout.
 */
package androidx.base;

import android.content.Context;
import android.view.View;

import com.hzllq.app.R;
import com.kingja.loadsir.callback.Callback;

/** LoadSir's loading screen; a tap on it reloads nothing. */
public class LoadingCallback extends Callback {
    @Override
    public int onCreateView() {
        return R.layout.loadsir_loading;
    }

    @Override
    public boolean onReloadEvent(Context context, View view) {
        // Returning true consumes the tap, so an OnReloadListener such as GridReloadListener is
        // not called.
        return true;
    }
}
