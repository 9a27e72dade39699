/*
 * A shared StringCallback for requests whose reply is an encrypted JSON object with a code field.
 * Callers supply only the success action; every failure path ends in a toast and never calls onOk.
 */
package androidx.base;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import org.json.JSONObject;

/**
 * A reply read through CryptoUtils: code 200 runs onOk; another code shows the server's msg (else fail), an
 * unreadable reply fail, a network error its own toast. button, when given, is turned back on first.
 */
public class OkReply extends StringCallback {
    public final Context context;
    public final View button;
    public final String fail;
    public final Runnable onOk;

    public OkReply(Context context, View button, String fail, Runnable onOk) {
        this.context = context;
        this.button = button;
        this.fail = fail;
        this.onOk = onOk;
    }

    @Override
    public void onSuccess(ApiResponse<String> response) {
        // The button is turned back on before parsing, so it is usable again whatever the outcome.
        if (button != null) button.setEnabled(true);
        try {
            JSONObject json = new JSONObject(CryptoUtils.decrypt(response.body));
            if (json.optInt("code") != 200) {
                Toast.makeText(context, json.optString("msg", fail), Toast.LENGTH_SHORT).show();
                return;
            }
        } catch (Exception e) {
            Toast.makeText(context, fail, Toast.LENGTH_SHORT).show();
            return;
        }
        // onOk runs outside the try, so an exception it throws is not turned into the fail toast.
        onOk.run();
    }

    @Override
    public void onError(ApiResponse<String> response) {
        if (button != null) button.setEnabled(true);
        Toast.makeText(context, "网络错误，请稍后重试", Toast.LENGTH_SHORT).show();
    }
}
