/*
 * Shared helpers for the UI tests. signIn creates an account on the test server and posts the same
 * form the sign-in screen posts. It then decrypts the reply and stores the user through
 * UserService, so activities started afterwards see a signed-in session. toast reads the latest
 * toast's text, whether the toast is plain or built with a custom view.
 */
package com.jalrezo.llq.osc.ui;

import android.widget.TextView;
import android.widget.Toast;

import androidx.base.CryptoUtils;
import androidx.base.ApiUtils;
import androidx.base.UserService;
import androidx.base.ApiRequest;

import com.google.gson.Gson;
import com.jalrezo.llq.osc.beanry.ReUserBean;

import org.robolectric.shadows.ShadowToast;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;
import stubserver.StubServer;
import stubserver.Users;

final class Helpers {
    /** Signs a new account in on the stand-in server, as the sign-in screen does, and stores it. */
    static Users.User signIn(StubServer server, String account, String phone) throws Exception {
        Users.User user = server.users.add(account, "pw", phone);
        Request request = new Request.Builder().url(ApiUtils.buildUrl("user_logon"))
                .post(new FormBody.Builder().add("account", account).add("password", "pw").build()).build();
        // The call runs synchronously on the test thread, and try-with-resources closes the
        // response even if decrypting or parsing throws.
        try (Response response = ApiRequest.client.newCall(request).execute()) {
            UserService.saveUser(new Gson().fromJson(CryptoUtils.decrypt(response.body().string()), ReUserBean.class));
        }
        return user;
    }

    /** The latest toast's text, also for the toasts that ToastUtils shows in its own view. */
    static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        // A custom-view toast carries its text in android.R.id.message rather than in the text
        // Robolectric records, so that view is tried first.
        if (toast != null && toast.getView() != null) {
            TextView message = toast.getView().findViewById(android.R.id.message);
            if (message != null) return message.getText().toString();
        }
        return ShadowToast.getTextOfLatestToast();
    }
}
