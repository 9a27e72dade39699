/*
 * Robolectric tests for the post editor: category choice, image picking, validation, the sign-in
 * gate and the share-code toggle. open() waits until typeSpinner holds its three categories. The
 * tests then fill the inputs, click submitButton and inspect the stub server's posts and files.
 * The image path runs through a real ACTION_PICK result carrying a file URI that the test writes
 * itself.
 */
package com.jalrezo.llq.osc.ui.community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;

import com.hzllq.app.R;
import com.jalrezo.llq.osc.ui.activity.PostCreateActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import stubserver.Forum;

public class PostCreateActivityTest extends ForumTestBase {

    private PostCreateActivity open() {
        PostCreateActivity a = Robolectric.buildActivity(PostCreateActivity.class).setup().get();
        // The categories are loaded after setup, so nothing can be selected until the count
        // reaches 3.
        waitFor(() -> a.typeSpinner.getCount() == 3);
        return a;
    }

    @Test
    public void postsWithTheChosenCategoryAndAPickedImage() throws Exception {
        signIn("alice");
        PostCreateActivity a = open();
        assertEquals("求助问答", a.typeSpinner.getItemAtPosition(1));
        a.typeSpinner.setSelection(1);
        settle();
        // settle() lets the spinner's selection callback run, which updates currentTypeIndex.
        assertEquals(1, a.currentTypeIndex);

        // Tapping the picker container starts an ACTION_PICK intent. The test answers it with a
        // 64×48 PNG written to the cache directory, and the activity then copies that into
        // imageFile and shows the preview.
        a.findViewById(R.id.imagePickerContainer).performClick();
        Intent pick = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File picked = new File(a.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertEquals(View.VISIBLE, a.imagePreview.getVisibility());
        assertTrue(a.imageFile.length() > 0);

        a.titleInput.setText("盒子推荐");
        a.fxmInput.setText("FXM-9");
        a.contentInput.setText("这款不错");
        a.submitButton.performClick();
        waitFor(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Forum.Post post = server.forum.posts.get(0);
        // Spinner index 1 becomes type id 2 on the server, so the id is the index plus one.
        assertEquals(2, post.typeId);
        assertEquals("盒子推荐", post.title);
        assertEquals("FXM-9", post.fxm);
        assertTrue(post.imgurl.startsWith(server.url() + "/upload/bbs/"));
        // The uploaded bytes are stored under the path after the server URL, and their length
        // equals the local imageFile's length.
        assertEquals(a.imageFile.length(), server.files.get(post.imgurl.substring(server.url().length())).length);
    }

    @Test
    public void emptyTitleOrContentIsRefused() throws Exception {
        signIn("alice");
        PostCreateActivity a = open();
        a.submitButton.performClick();
        assertEquals("请输入标题", ShadowToast.getTextOfLatestToast());
        a.titleInput.setText("标题");
        // Clearing lastClickTime lets the second click go through at once. The test needs that to
        // reach the content check.
        a.lastClickTime = 0;
        a.submitButton.performClick();
        assertEquals("请输入内容", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        assertTrue(server.forum.posts.isEmpty());
    }

    @Test
    public void signedOutTheEditorAsksForLoginAndCloses() {
        // Signed out, the editor shows a toast and finishes during setup, so open() is not used.
        PostCreateActivity a = Robolectric.buildActivity(PostCreateActivity.class).setup().get();
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
    }

    @Test
    public void theTitleShowsAndHidesTheShareCodeField() throws Exception {
        signIn("alice");
        PostCreateActivity a = open();
        // Each tap on the page title toggles the share-code input and its label, so two taps bring
        // it back.
        a.findViewById(R.id.tvPageTitle).performClick();
        assertEquals(View.GONE, a.fxmInput.getVisibility());
        assertEquals(View.GONE, a.fxmLabel.getVisibility());
        a.findViewById(R.id.tvPageTitle).performClick();
        assertEquals(View.VISIBLE, a.fxmInput.getVisibility());
    }
}
