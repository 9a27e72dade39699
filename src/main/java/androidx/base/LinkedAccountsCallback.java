/*
 * Decrypts the linked-accounts reply and, on code 200, writes msg.count into the account tab's
 * devicesView.
 */
package androidx.base;

import com.jalrezo.llq.osc.ui.fragment.MineFragment;

import org.json.JSONObject;

/** The linked accounts' reply for the account tab: their count is the devices shown. */
public class LinkedAccountsCallback extends StringCallback {
    public final MineFragment fragment;

    public LinkedAccountsCallback(MineFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSuccess(ApiResponse<String> response) {
        try {
            JSONObject json = new JSONObject(CryptoUtils.decrypt(response.body));
            // When devicesView is null the write is skipped; a missing count is shown as 0.
            if (json.optInt("code") == 200 && fragment.devicesView != null) {
                fragment.devicesView.setText(String.valueOf(json.getJSONObject("msg").optInt("count")));
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Failures here and above change nothing, so the last shown count stays.
     */
    @Override
    public void onError(ApiResponse<String> response) {
    }
}
