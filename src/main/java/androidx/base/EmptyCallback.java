package androidx.base;

import com.hzllq.app.R;
import com.kingja.loadsir.callback.Callback;

/** LoadSir's empty screen; a tap on it reloads. */
public class EmptyCallback extends Callback {
    @Override
    public int onCreateView() {
        return R.layout.loadsir_empty;
    }
}
