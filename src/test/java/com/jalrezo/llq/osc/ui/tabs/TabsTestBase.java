package com.jalrezo.llq.osc.ui.tabs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.base.CryptoUtils;
import androidx.base.ApiUtils;
import androidx.base.UserService;
import androidx.base.ApiRequest;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.jalrezo.llq.osc.ServerTestBase;
import com.jalrezo.llq.osc.beanry.InitBean;
import com.jalrezo.llq.osc.beanry.ReUserBean;
import com.jalrezo.llq.osc.ui.activity.MainTabActivity;
import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;
import stubserver.Users;

/** The start's and the tabs' tests: the server's config as the start stores it, a signed-in user, the tab screen. */
public abstract class TabsTestBase extends ServerTestBase {
    @Before
    public void startImageLoader() {
        // Picasso.get() takes its context from PicassoProvider. Setting the provider up here lets
        // screens that load images run under Robolectric.
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    /** Stores the server's config as the start does (app_auth's reply). */
    protected void storeConfig() throws Exception {
        UserService.saveInitBean(new Gson().fromJson(CryptoUtils.decrypt(post("app_auth", new FormBody.Builder().add("action", "get_config"))), InitBean.class));
    }

    /** A user on the server, signed in on the phone as the sign-in screen leaves it. */
    protected Users.User signIn(String account) throws Exception {
        // Every account made this way has the password "pw" and an empty phone.
        return signIn(server.users.add(account, "pw", ""));
    }

    protected static Users.User signIn(Users.User user) throws Exception {
        // The stored user is exactly the server's user_logon reply for this account and password,
        // decrypted and parsed as ReUserBean. The method is static so that tests can also sign in
        // a Users.User they set up themselves.
        UserService.saveUser(new Gson().fromJson(CryptoUtils.decrypt(post("user_logon", new FormBody.Builder().add("account", user.account)
                .add("password", user.password))), ReUserBean.class));
        return user;
    }

    private static String post(String act, FormBody.Builder form) throws Exception {
        // The call runs synchronously on the calling thread, and try-with-resources closes the
        // response once its body has been read as a string.
        try (Response r = ApiRequest.client.newCall(new Request.Builder().url(ApiUtils.buildUrl(act)).post(form.build()).build()).execute()) {
            return r.body().string();
        }
    }

    protected static ActivityController<MainTabActivity> openTabs() {
        // setup() takes the activity through create, start and resume and makes it visible. settle
        // then lets its posted work and first layout run.
        ActivityController<MainTabActivity> tabs = Robolectric.buildActivity(MainTabActivity.class).setup();
        settle();
        return tabs;
    }

    /** Runs the main looper with its clock moving, so that posted work, layout and replies land. */
    protected static void settle() {
        // Moves the looper clock 100 ms in all, in five 20 ms steps, running whatever falls due in
        // each step. Work delayed by more than 100 ms stays pending.
        for (int i = 0; i < 5; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** The class name of the next screen the activity started, or null. */
    protected static String next(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Returns null both when nothing was started and when the intent names no component. Each
        // call consumes one queued intent.
        return intent == null || intent.getComponent() == null ? null : intent.getComponent().getClassName();
    }

    /** The list's row at position, laid out. */
    protected static View row(RecyclerView list, int position) {
        // Scrolling alone does not create the row. The exact 720×1280 measure and the layout place
        // it, and findViewHolderForAdapterPosition returns null for a row that is not laid out,
        // which would throw here.
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}
