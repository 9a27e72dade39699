/*
 * Shared base for the forum tests over ServerTestBase's stub server. It starts the image loader's
 * provider before each test and supplies a plain host activity. It also offers a sign-in that goes
 * through the real login call, and helpers that drive the main looper, lay out lists, fire pull to
 * refresh and confirm dialogs. Tests call signIn before opening a screen, so the saved user is
 * already in place when the screen opens.
 */
package com.jalrezo.llq.osc.ui.community;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.base.CryptoUtils;
import androidx.base.ApiUtils;
import androidx.base.UserService;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.hzllq.app.R;
import com.jalrezo.llq.osc.ServerTestBase;
import com.jalrezo.llq.osc.beanry.ReUserBean;

import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.time.Duration;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import stubserver.Users;

/** The forum tests' helpers: a signed-in user, a tab host, lists laid out, pulls and dialogs. */
public abstract class ForumTestBase extends ServerTestBase {

    /** The image loader's provider, which the system starts from the manifest. */
    @Before
    public void startImageLoader() {
        // Runs before every test, so rows that carry images can load them.
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    /** Hosts a tab fragment as the tab screen does, in the fragment container. */
    public static class Host extends AppCompatActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The theme is set before super.onCreate, so the views AppCompat creates afterwards
            // get it.
            setTheme(R.style.AppTheme);
            super.onCreate(savedInstanceState);
            FrameLayout container = new FrameLayout(this);
            // Uses the same id that the fragments are added to and looked up by.
            container.setId(R.id.fragmentContainer);
            setContentView(container);
        }
    }

    /** A user on the server, signed in on the phone as the sign-in screen leaves it. */
    protected Users.User signIn(String account) throws Exception {
        // An account shaped like a phone number (1 followed by ten digits) is also stored as the
        // user's phone; other accounts get none.
        Users.User user = server.users.add(account, "pw", account.matches("1\\d{10}") ? account : "");
        FormBody form = new FormBody.Builder().add("account", account).add("password", "pw").build();
        // Logs in with a plain OkHttp call to the user_logon URL. The reply body is decrypted,
        // parsed into ReUserBean and saved as the app's user, and try-with-resources closes the
        // response.
        try (okhttp3.Response r = new OkHttpClient().newCall(
                new Request.Builder().url(ApiUtils.buildUrl("user_logon")).post(form).build()).execute()) {
            UserService.saveUser(new Gson().fromJson(CryptoUtils.decrypt(r.body().string()), ReUserBean.class));
        }
        return user;
    }

    /** Runs the main looper with its clock moving, so that layout passes and replies land. */
    protected static void settle() {
        // Five steps of 20 ms move the clock 100 ms in all, running delayed tasks as they fall
        // due, which idle() alone would not do.
        for (int i = 0; i < 5; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** The list's row at position, laid out. */
    protected static View row(RecyclerView list, int position) {
        // Scrolling first brings the row into the laid-out window. The 720 by 1280 area decides
        // which rows get views, and findViewByPosition returns null for any row outside it.
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        return list.getLayoutManager().findViewByPosition(position);
    }

    /** A pull on the list, as the user's finger gives it. */
    protected static void pull(SwipeRefreshLayout swipe) throws Exception {
        // mListener is private, so it is read through reflection. setRefreshing(true) only shows
        // the spinner and does not notify the listener, so onRefresh is called by hand, as a real
        // pull would trigger it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    protected static void confirmLatestDialog() {
        // Presses the positive button of the latest alert dialog and runs what that queued. It
        // throws if no alert dialog has been shown.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    protected static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return (T) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
