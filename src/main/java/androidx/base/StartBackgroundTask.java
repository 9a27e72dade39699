/*
 * Sends a signed request for the given act, with the token and the current time in seconds, then
 * decrypts the reply. A 200 reply has its msg parsed with Gson into an InfoDTO, which replaces the
 * stored user's info before the user is saved. Non-200 replies, parse errors and network failures
 * are ignored, leaving the stored user as it was.
 */
package androidx.base;

import com.google.gson.Gson;
import com.jalrezo.llq.osc.beanry.ReUserBean;
import com.jalrezo.llq.osc.ui.activity.StartActivity;

import org.json.JSONObject;

/**
 * Posts the act signed with the user's token; a 200 reply's msg is the user's info, kept in the
 * stored user while it still holds that token.
 */
public class StartBackgroundTask implements Runnable {
    public final StartActivity activity;
    public final String act;
    public final String token;

    public StartBackgroundTask(StartActivity activity, String act, String token) {
        this.activity = activity;
        this.act = act;
        this.token = token;
    }

    @Override
    public void run() {
        new ApiRequest<String>(ApiUtils.buildUrl(act)).params("token", token)
                .params("t", System.currentTimeMillis() / 1000)
                .params("sign", SignHelper.sign("token=", token))
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(ApiResponse<String> response) {
                        try {
                            JSONObject json = new JSONObject(CryptoUtils.decrypt(response.body));
                            ReUserBean user = UserService.getUser("");
                            // The stored user is read after the reply and its token compared, so a
                            // user who signed out or switched accounts during the request is not
                            // overwritten.
                            if (json.optInt("code") != 200 || user == null || user.msg == null || !token.equals(user.msg.token)) return;
                            user.msg.info = new Gson().fromJson(json.getJSONObject("msg").toString(), ReUserBean.MsgDTO.InfoDTO.class);
                            UserService.saveUser(user);
                        } catch (Exception ignored) {
                        }
                    }

                    @Override
                    public void onError(ApiResponse<String> response) {
                    }
                });
    }
}
