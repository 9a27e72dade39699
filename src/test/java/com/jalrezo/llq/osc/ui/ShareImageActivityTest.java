/*
 * Drives ShareImageActivity under Robolectric with native graphics against the stub forum server,
 * and checks the share posters it draws pixel by pixel. Each test seeds share codes through
 * addCode, opens the activity and taps generate. Generation runs until the activity's generating
 * flag clears and leaves the posters in generatedBitmaps. plain switches off every random or
 * obscuring option, so two renders of the same page can be compared with sameAs; a test then
 * changes one setting and expects a different bitmap. Other tests cover saving to MediaStore,
 * copying the share text, keeping settings across a restart and a failed fetch.
 */
package com.jalrezo.llq.osc.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.hzllq.app.R;
import com.jalrezo.llq.osc.ServerTestBase;
import com.jalrezo.llq.osc.ui.activity.ShareImageActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDatePickerDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import stubserver.Forum;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareImageActivityTest extends ServerTestBase {

    /**
     * setup() takes the activity through create, start and resume, so its views and saved settings
     * are in place before a test touches them.
     */
    private ShareImageActivity open() {
        return Robolectric.buildActivity(ShareImageActivity.class).setup().get();
    }

    private void addCodes(int count) {
        // Codes are numbered from 1, so with count 15 the last one added carries passcode code-15.
        for (int i = 1; i <= count; i++) addCode("应用" + i, "1." + i, "code-" + i);
    }

    /** Taps "generate" and waits for the posters. */
    private static List<Bitmap> generate(ShareImageActivity a) {
        // The click starts generation and disables the button at once; the check runs before
        // waiting so that it sees this state.
        a.findViewById(R.id.btn_generate).performClick();
        assertFalse(a.findViewById(R.id.btn_generate).isEnabled());
        // Polls until generation ends, whether it produced posters or failed.
        waitFor(() -> !a.generating);
        // A copy, so later generations that refill the activity's list do not change what the
        // caller holds.
        return new ArrayList<>(a.generatedBitmaps);
    }

    /** The first list page (the poster after the cover). */
    private static Bitmap page(ShareImageActivity a) {
        // Index 0 is the cover, so this needs at least one list page.
        return generate(a).get(1);
    }

    /** Turns off the random decorations, the offsets and the name mosaic, so that a page draws the same twice. */
    private static void plain(ShareImageActivity a) {
        // Each click toggles a switch, so this depends on random variation, offsets and the name
        // mosaic starting on and the title mosaic starting off; the assertion confirms the result.
        a.findViewById(R.id.switch_random_variation).performClick();
        a.findViewById(R.id.switch_text_offset).performClick();
        a.findViewById(R.id.switch_mosaic_app).performClick();
        assertFalse(a.randomVariation || a.textOffset || a.mosaicApp || a.mosaicTitle);
    }

    @Test
    public void generatingShowsTheCoverAndListPages() {
        addCodes(15);
        ShareImageActivity a = open();
        assertEquals("野草助手", ((EditText) a.findViewById(R.id.et_title)).getText().toString());
        List<Bitmap> posters = generate(a);
        // Fifteen codes exist, but only one page of Forum.PAGE_SIZE items is fetched. In the
        // default card layout those ten items fill a 6-card page and a 4-card page, giving the
        // cover plus two posters.
        assertEquals(3, posters.size()); // the cover and 6 + 4 cards of the first page of codes
        assertEquals(720, posters.get(0).getWidth());
        assertEquals(1280, posters.get(2).getHeight());
        assertEquals(View.VISIBLE, a.findViewById(R.id.ll_preview_container).getVisibility());
        // Preview slots beyond the poster count stay hidden: with three posters the third slot
        // shows and the fourth does not.
        assertEquals(View.VISIBLE, a.findViewById(R.id.iv_preview_3).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.iv_preview_4).getVisibility());
        assertEquals("确定生成", ((TextView) a.findViewById(R.id.btn_generate)).getText().toString());
        assertEquals(Forum.PAGE_SIZE, a.shareItems.size());
        // The fetched items come newest first, so code-15 leads.
        assertEquals("code-15", a.shareItems.get(0).passcode);
        a.findViewById(R.id.btn_close_preview).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.ll_preview_container).getVisibility());
    }

    @Test
    public void titleDescriptionAndDateChangeThePosters() {
        addCodes(3);
        ShareImageActivity a = open();
        plain(a);
        Bitmap before = page(a);
        // Two renders with nothing changed must match, or the inequality checks that follow would
        // prove nothing.
        assertTrue(before.sameAs(page(a)));
        EditText title = a.findViewById(R.id.et_title);
        title.setText("另一个标题");
        assertFalse(before.sameAs(page(a)));
        // Restores the title so the next comparison isolates the description change.
        title.setText("野草助手");
        ((EditText) a.findViewById(R.id.et_description)).setText("另一段描述");
        Bitmap described = page(a);
        assertFalse(before.sameAs(described));

        a.findViewById(R.id.ll_date_picker).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDatePickerDialog.getLatestDialog();
        // DatePicker months are zero-based, so month 1 is February and the field reads 2021-02-03.
        picker.updateDate(2021, 1, 3);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        // Idles the main looper so the dialog's callback reaches the date field before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2021-02-03", ((TextView) a.findViewById(R.id.tv_date)).getText().toString());
        assertFalse(described.sameAs(page(a)));
    }

    @Test
    public void eachLayoutDrawsItsOwnBody() {
        addCodes(15);
        ShareImageActivity a = open();
        plain(a);
        int[] buttons = {R.id.btn_layout_1, R.id.btn_layout_2, R.id.btn_layout_3, R.id.btn_layout_4,
                R.id.btn_layout_5, R.id.btn_layout_6, R.id.btn_layout_7, R.id.btn_layout_8, R.id.btn_layout_9};
        // Sized 10 so the index matches the layout number 1 to 9; slot 0 is unused.
        Bitmap[] pages = new Bitmap[10];
        for (int i = 1; i <= 9; i++) {
            a.findViewById(buttons[i - 1]).performClick();
            assertEquals(i, a.layoutStyle);
            assertTrue(a.findViewById(buttons[i - 1]).isSelected());
            List<Bitmap> posters = generate(a);
            // the passcode list holds 12 lines a page, the cards 6
            assertEquals(i == 2 || i == 4 || i == 5 || i == 6 ? 2 : 3, posters.size());
            pages[i] = posters.get(1);
        }
        assertFalse(pages[1].sameAs(pages[2]));
        assertFalse(pages[1].sameAs(pages[3]));
        assertFalse(pages[2].sameAs(pages[3]));
        // With the random options off, layouts 4 to 6 render exactly like layout 2, and 7 to 9
        // exactly like layout 3.
        for (int i : new int[]{4, 5, 6}) assertTrue(pages[2].sameAs(pages[i]));
        for (int i : new int[]{7, 8, 9}) assertTrue(pages[3].sameAs(pages[i]));
    }

    @Test
    public void eachBackgroundAndAPickedImageColourThePosters() throws Exception {
        addCodes(1);
        ShareImageActivity a = open();
        plain(a);
        int[] tiles = {R.id.iv_bg_1, R.id.iv_bg_2, R.id.iv_bg_3, R.id.iv_bg_4, R.id.iv_bg_5,
                R.id.iv_bg_6, R.id.iv_bg_7, R.id.iv_bg_8, R.id.iv_bg_9};
        for (int i = 0; i < 9; i++) {
            a.findViewById(tiles[i]).performClick();
            assertTrue(a.findViewById(tiles[i]).isSelected());
            // The pixel near the top-left corner must match the tile's gradient colour. Both
            // values go through the double overload of assertEquals, so the tolerance applies to
            // the packed int as a single number.
            assertEquals(ShareImageActivity.GRADIENT_COLORS[i], page(a).getPixel(2, 2), 0x030303);
        }

        a.findViewById(R.id.iv_bg_custom).performClick();
        // Tapping the custom tile starts an image picker instead of choosing a colour directly.
        Intent pick = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        Bitmap red = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        red.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://media/external/images/media/42");
        // Registers a red 8x8 PNG under the content URI, so that when the result arrives the
        // activity decodes real image data.
        shadowOf(a.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        // The picked image takes background index 10, after the nine preset tiles, and the preset
        // tiles lose their selection.
        assertEquals(10, a.bgIndex);
        assertTrue(a.findViewById(R.id.iv_bg_custom).isSelected());
        assertFalse(a.findViewById(R.id.iv_bg_9).isSelected());
        int pixel = page(a).getPixel(2, 2); // red under the dark veil
        // The pure red source reads back with red near 155 and green near 0, so the poster darkens
        // the picked image rather than copying it as is.
        assertEquals(155, Color.red(pixel), 3);
        assertEquals(0, Color.green(pixel), 3);
    }

    @Test
    public void optionSwitchesChangeThePosters() {
        addCodes(3);
        ShareImageActivity a = open();
        plain(a);
        Bitmap plainPage = page(a);
        // The mosaic size control shows only while one of the mosaic switches is on.
        assertEquals(View.GONE, a.findViewById(R.id.ll_mosaic_size_container).getVisibility());

        a.findViewById(R.id.switch_mosaic_app).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.ll_mosaic_size_container).getVisibility());
        assertFalse(plainPage.sameAs(page(a)));
        a.findViewById(R.id.switch_mosaic_app).performClick();
        a.findViewById(R.id.switch_mosaic_title).performClick();
        assertFalse(plainPage.sameAs(page(a)));
        ((SeekBar) a.findViewById(R.id.seekbar_mosaic_size)).setProgress(7);
        assertEquals(10, a.mosaicSize);
        assertEquals("10", ((TextView) a.findViewById(R.id.tv_mosaic_size_value)).getText().toString());
        // Turning the last mosaic switch off hides the size control again.
        a.findViewById(R.id.switch_mosaic_title).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.ll_mosaic_size_container).getVisibility());

        // random emoji and offsets: three pages in a row cannot all come out plain
        for (int id : new int[]{R.id.switch_random_variation, R.id.switch_text_offset}) {
            a.findViewById(id).performClick();
            // One render could come out plain by chance, so the test requires only that not all
            // three do.
            assertFalse(plainPage.sameAs(page(a)) && plainPage.sameAs(page(a)) && plainPage.sameAs(page(a)));
            a.findViewById(id).performClick();
        }
        // With both options switched back off, the page again matches the first plain render.
        assertTrue(plainPage.sameAs(page(a)));
    }

    @Test
    public void theNameMosaicLeavesThePasscodeListReadable() {
        addCodes(1);
        ShareImageActivity a = open();
        plain(a);
        // Layout 2 draws a passcode list instead of cards.
        a.findViewById(R.id.btn_layout_2).performClick();
        Bitmap unmasked = page(a);
        a.findViewById(R.id.switch_mosaic_app).performClick();
        Bitmap masked = page(a);
        assertFalse(unmasked.sameAs(masked));
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setTextSize(28);
        p.setTypeface(Typeface.DEFAULT_BOLD);
        // The label-plus-passcode line is centred on the 720-pixel width, so its left edge is 360
        // minus half its width. Adding the label's width gives the x where the passcode begins,
        // rounded up.
        int x = (int) Math.ceil(360 - p.measureText("组合码口令：code-1") / 2 + p.measureText("组合码口令："));
        // Everything right of that x, including the passcode, must be unchanged, so the mosaic
        // covers only what lies before it.
        assertTrue(Bitmap.createBitmap(unmasked, x, 0, 720 - x, 1280)
                .sameAs(Bitmap.createBitmap(masked, x, 0, 720 - x, 1280)));
    }

    @Test
    public void missingPasscodeDrawsAsEmptyNotNull() {
        Forum.Post code = addCode("应用", "1.0", null);
        // Both fxm and shareCode are null, so the code has no passcode at all.
        code.shareCode = null;
        ShareImageActivity a = open();
        plain(a);
        for (int layout : new int[]{R.id.btn_layout_1, R.id.btn_layout_2}) {
            a.findViewById(layout).performClick();
            // Reset on each pass because the previous pass set it to the empty string.
            code.shareCode = null;
            Bitmap missing = page(a);
            assertEquals(null, a.shareItems.get(0).passcode);
            // An empty passcode must render the same bitmap as the null one, so null is drawn as
            // empty text.
            code.shareCode = "";
            assertTrue(missing.sameAs(page(a)));
        }
    }

    @Test
    public void downloadAllSavesThePngsInPicturesShareImages() throws Exception {
        addCodes(2);
        ShareImageActivity a = open();
        List<Bitmap> posters = generate(a);
        a.findViewById(R.id.btn_download_all).performClick();
        // Two codes give the cover plus one list page, so two images are saved.
        assertEquals("已保存 2 张图片到 Pictures/ShareImages", ShadowToast.getTextOfLatestToast());
        ContentResolver resolver = a.getContentResolver();
        // Sorting by display name puts the files in poster order, because each name ends with the
        // poster's 1-based number.
        try (Cursor saved = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{
                MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.RELATIVE_PATH},
                null, null, MediaStore.Images.Media.DISPLAY_NAME)) {
            assertEquals(2, saved.getCount());
            for (int i = 0; saved.moveToNext(); i++) {
                // Row i must carry the suffix i+1 and two groups of 8 and 6 digits.
                assertTrue(saved.getString(1), saved.getString(1).matches("share_\\d{8}_\\d{6}_" + (i + 1) + "\\.png"));
                assertTrue(saved.getString(2), saved.getString(2).startsWith("Pictures/ShareImages"));
                try (InputStream in = resolver.openInputStream(
                        ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, saved.getLong(0)))) {
                    // PNG is lossless, so decoding the saved file must reproduce the poster
                    // exactly.
                    assertTrue(posters.get(i).sameAs(BitmapFactory.decodeStream(in)));
                }
            }
        }
    }

    @Test
    public void copyTextCopiesTheShareText() {
        addCodes(2);
        ShareImageActivity a = open();
        generate(a);
        a.findViewById(R.id.btn_copy_text).performClick();
        ClipboardManager clipboard = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        String text = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(text, text.startsWith("野草助手\n"));
        // The text starts with the title line and lists the codes newest first, one per line.
        assertTrue(text, text.contains("应用2 口令: code-2\n应用1 口令: code-1\n"));
        assertEquals("文案已复制到剪贴板", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void settingsAreKeptAfterRestart() {
        // The controller is kept so the first instance can be taken through pause, stop and
        // destroy before the second opens.
        ActivityController<ShareImageActivity> first = Robolectric.buildActivity(ShareImageActivity.class).setup();
        ShareImageActivity a = first.get();
        ((EditText) a.findViewById(R.id.et_title)).setText("我的标题");
        ((EditText) a.findViewById(R.id.et_description)).setText("我的描述");
        a.findViewById(R.id.btn_layout_7).performClick();
        a.findViewById(R.id.iv_bg_4).performClick();
        plain(a);
        // plain leaves the title mosaic off, so this click turns it on and makes the size seek bar
        // usable.
        a.findViewById(R.id.switch_mosaic_title).performClick();
        ((SeekBar) a.findViewById(R.id.seekbar_mosaic_size)).setProgress(9);
        // The first instance is torn down before the second opens, so the second can only get its
        // values from what the first stored.
        first.pause().stop().destroy();

        ShareImageActivity b = open();
        assertEquals("我的标题", ((EditText) b.findViewById(R.id.et_title)).getText().toString());
        assertEquals("我的描述", ((EditText) b.findViewById(R.id.et_description)).getText().toString());
        assertEquals(7, b.layoutStyle);
        assertTrue(b.findViewById(R.id.btn_layout_7).isSelected());
        assertEquals(4, b.bgIndex);
        assertTrue(b.findViewById(R.id.iv_bg_4).isSelected());
        assertFalse(b.randomSwitch.isChecked() || b.offsetSwitch.isChecked() || b.mosaicAppSwitch.isChecked());
        assertTrue(b.mosaicTitleSwitch.isChecked());
        assertEquals(12, b.mosaicSize);
        assertEquals(9, ((SeekBar) b.findViewById(R.id.seekbar_mosaic_size)).getProgress());

        b.findViewById(R.id.iv_back).performClick();
        assertTrue(b.isFinishing());
    }

    @Test
    public void failedFetchShowsAnErrorAndFreesTheButton() {
        // Stopping the stub server makes the fetch fail.
        server.stop();
        ShareImageActivity a = open();
        generate(a);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("生成失败"));
        assertEquals(View.GONE, a.findViewById(R.id.ll_preview_container).getVisibility());
        // After a failure the generate button must be enabled again and the preview must stay
        // hidden.
        assertTrue(a.findViewById(R.id.btn_generate).isEnabled());
    }

    /** A share code on the server's forum, posted now with no user. */
    private Forum.Post addCode(String name, String version, String fxm) {
        // Creates the post on the stub forum, then sets fxm, which the tests read back as the
        // passcode.
        Forum.Post p = server.forum.addShareCode(null, name, "", version, "");
        p.fxm = fxm;
        return p;
    }
}
