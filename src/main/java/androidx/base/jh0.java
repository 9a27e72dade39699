package androidx.base;

import com.jalrezo.llq.osc.ui.fragment.MineFragment;

import org.json.JSONObject;

/** The linked accounts' reply for the account tab: their count is the devices shown. */
public class jh0 extends t41 {
    public final MineFragment fragment;

    public jh0(MineFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void a(yv0<String> response) {
        try {
            JSONObject json = new JSONObject(b8.a(response.a));
            if (json.optInt("code") == 200 && fragment.devicesView != null) {
                fragment.devicesView.setText(String.valueOf(json.getJSONObject("msg").optInt("count")));
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void b(yv0<String> response) {
    }
}
