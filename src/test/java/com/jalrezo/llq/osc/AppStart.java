/*
 * Drives the app from its launcher entry through up to five screens, against a local StubServer
 * and VideoSource, and prints each screen's visible text and writes a PNG of it. start() points
 * ApiConfig.baseUrl, the Hawk "source_url" setting and ApiRequest.routes at the two servers before
 * any activity is built, so the first screen's requests already reach them. Each screen gets about
 * a second of main-looper time and is then handed to show(). The walk goes on to the activity that
 * screen started, and ends when nothing was started. show() prints texts through printTexts, then
 * lays the window out at a fixed pixel size and draws it.
 */
package com.jalrezo.llq.osc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.base.ApiConfig;
import androidx.base.ApiRequest;

import com.orhanobut.hawk.Hawk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import stubserver.StubServer;
import stubserver.VideoSource;
import stubserver.Videos;

/**
 * The app's start: the stand-in server and the stand-in video source on 127.0.0.1, then the launcher's activity as the launcher
 * starts it, and each screen it moves on to. Prints each screen's visible texts and saves a picture
 * of it under target/screens. -Dstart.land=true runs it in landscape (the TV's way). Run: see README.md.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        // Integer.getInteger falls back to 0 when -Dstub.port is unset. The address is read back
        // from url(), not built from the property, so baseUrl always matches the port actually in
        // use.
        StubServer server = new StubServer().start(Integer.getInteger("stub.port", 0));
        ApiConfig.baseUrl = server.url();
        VideoSource source = new VideoSource().start(Integer.getInteger("source.port", 0));
        Hawk.put("source_url", source.url());
        ApiRequest.routes.putAll(Videos.routes(server.url()));
        boolean land = Boolean.getBoolean("start.land");
        // The qualifier has to be set before the activity is built, so its first layout already
        // uses landscape resources. The picture size below swaps to 1920x1080 to match.
        if (land) RuntimeEnvironment.setQualifiers("+land");
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Finds the activity the launcher would open by querying ACTION_MAIN with
        // CATEGORY_LAUNCHER inside the app's own package. get(0) throws if no activity matches.
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        Class<? extends Activity> cls = Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, main).setup().get();
        // Index 0 is the launcher activity, and each later index is the activity the previous
        // screen started, up to five in all.
        for (int i = 0; activity != null && i < 5; i++) {
            // Twenty rounds of 50 ms looper time plus 50 ms of real sleep. The looper time runs
            // posted and delayed UI work. The real sleep lets replies handled on other threads
            // post to the looper before the next round.
            for (int t = 0; t < 20; t++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                Thread.sleep(50);
            }
            show(activity, i, land ? 1920 : 1080, land ? 1080 : 1920);
            // Only an intent with an explicit component can be followed. No intent, or an implicit
            // one, ends the walk.
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next == null || next.getComponent() == null) break;
            activity = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
        server.stop();
        source.stop();
    }

    private static void show(Activity activity, int index, int width, int height) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("=== " + activity.getClass().getSimpleName() + " ===");
        printTexts(root);
        // The decor view is measured and laid out by hand at exactly width x height, so the
        // picture has that size whatever display the configuration gives.
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        File file = new File(dir, index + "-" + activity.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: " + file.getPath());
    }

    /**
     * Depth-first walk that skips any view that is not VISIBLE, together with its whole subtree. A
     * TextView with empty text prints its hint in brackets instead, and one with neither prints
     * nothing.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            if (text != null && text.length() > 0) System.out.println(text);
            else if (hint != null && hint.length() > 0) System.out.println("[" + hint + "]");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
