/*
 * Lets the user set up share posters (layout style, background, random decoration, vertical jitter
 * and mosaic options) and draws them as 720x1280 bitmaps on a Canvas. On create it restores every
 * setting from Hawk, looks up the views, attaches listener objects and shows the chosen date;
 * settings are written back to Hawk on pause and on back press. startGenerate posts a UI runnable
 * and starts PosterGenerateTask on a new thread. renderCoverBitmap and renderListBitmap both begin
 * with drawBackground and then read the shared fields (layoutStyle, bgIndex, the flags,
 * mosaicSize, bitmapCache, calendar). saveBitmapsToGallery writes whatever is in generatedBitmaps
 * through MediaStore or plain files, depending on the SDK level.
 */
package com.jalrezo.llq.osc.ui.activity;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.base.EditTextHelper;
import androidx.base.he1;
import androidx.base.ie1;
import androidx.base.je1;
import androidx.base.ke1;
import androidx.base.le1;
import androidx.base.oe;
import androidx.base.PosterGenerateTask;
import androidx.base.PosterButtonListener;
import androidx.base.PosterChoiceListener;
import androidx.base.RandomLayoutSwitchListener;
import androidx.base.StaggerSwitchListener;
import androidx.base.ErrorLogger;
import androidx.base.AppNameMosaicSwitchListener;
import androidx.base.TitleMosaicSwitchListener;
import androidx.base.MosaicSizeListener;
import androidx.base.BackgroundPickCallback;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.hzllq.app.R;
import com.orhanobut.hawk.Hawk;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public class ShareImageActivity extends AppCompatActivity {
    
    /**
     * Registered in onCreate. Activity Result launchers must be registered before the activity
     * reaches STARTED, so this registration cannot be moved into a click handler.
     */
    public ActivityResultLauncher<Intent> backgroundImagePicker;
    
    /**
     * Valid values are 1-9, and value n matches layoutButtons[n-1]. In renderListBitmap, 2, 4, 5
     * and 6 pick the centred passcode list, 3, 7, 8 and 9 pick the three-column grid, and any
     * other value falls to the card list.
     */
    public int layoutStyle = 1; // 默认选择样式1
    /**
     * 1-9 pick a preset gradient and 10 means the custom image (bgViews[0]). When this is 10 but
     * customBackground is still null, drawBackground clamps the index and draws the last preset
     * gradient.
     */
    public int bgIndex = 1; // 默认背景1
    public EditText titleInput;
    public EditText descriptionInput;
    public TextView dateText;
    /**
     * Starts at the current time and is replaced in onCreate by a positive selected_date extra.
     * Both the header date and the cover date are formatted from it.
     */
    public Calendar calendar = Calendar.getInstance();
    public View previewContainer;
    public ImageView preview1;
    public ImageView preview2;
    public ImageView preview3;
    public ImageView preview4;
    public ImageView preview5;
    public TextView generateButton;
    public TextView closePreviewButton;
    public TextView downloadAllButton;
    public TextView copyTextButton;
    /**
     * Index i holds the button for layout i+1; updateLayoutSelection and the click wiring both
     * rely on this offset.
     */
    public TextView[] layoutButtons = new TextView[9];
    /**
     * bgViews[0] appears selected only when bgIndex is 10. Indices 1-9 match bgIndex directly.
     */
    public View[] bgViews = new View[10]; // 0=自定义, 1-9=预设
    /**
     * Saved in list order, and the file name suffix is the list index plus one.
     */
    public List<Bitmap> generatedBitmaps = new ArrayList<>();
    public List<ShareItem> shareItems = new ArrayList<>(); // 保存生成的文案数据
    /**
     * Keyed by ShareItem.imageUrl. The renderers only read this map: a miss draws a placeholder
     * with the first character of the title instead of an image.
     */
    public Map<String, Bitmap> bitmapCache = new HashMap<>(); // 缓存网络图片
    /**
     * Cleared by resetGenerateButton together with re-enabling the generate button.
     */
    public boolean generating = false; // 防重复点击标志
    public Bitmap customBackground = null; // 自定义背景图片
    public ImageView customBgImage; // 自定义背景图片视图
    public SwitchCompat randomSwitch; // 随机变化开关
    public boolean randomVariation = true; // 是否启用随机变化（默认开启）
    public SwitchCompat offsetSwitch; // 错位排版开关
    public boolean textOffset = true; // 是否启用错位排版（默认开启）
    public SwitchCompat mosaicAppSwitch; // APP名称打码开关
    public SwitchCompat mosaicTitleSwitch; // 标题打码开关
    public SeekBar mosaicSizeSeekBar; // 打码大小滑块
    public TextView mosaicSizeValue; // 打码大小值显示
    public LinearLayout mosaicSizeContainer; // 打码大小容器
    public boolean mosaicApp = true; // APP名称打码开关（默认开启）
    public boolean mosaicTitle = false; // 标题打码开关（默认关闭）
    /**
     * Used in three ways: seek bar progress is this value minus 3, images are shrunk to a square
     * of this many pixels before being enlarged again, and drawMosaic uses max(6, 2 × this) as its
     * block size.
     */
    public int mosaicSize = 6; // 打码大小（默认6）
    public Gson gson = new Gson();

    // 渐变背景的顶部颜色（底部颜色为其七成亮度）
    public static final int[] GRADIENT_COLORS = {
            0xFF1B5E20, 0xFF0D47A1, 0xFFE65100,
            0xFF4A148C, 0xFF880E4F, 0xFF006064,
            0xFFF57F17, 0xFF3E2723, 0xFF263238
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // setContentView must come before the findViewById calls below, or every lookup returns
        // null.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_yecaozhizuo);

        // 初始化ActivityResultLauncher
        backgroundImagePicker = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new BackgroundPickCallback(this)
        );

        // 获取传递的时间
        Intent intent = getIntent();
        // Only a positive value replaces the calendar. The -1 default or a stored 0 leaves the
        // current time in place.
        if (intent != null && intent.hasExtra("selected_date")) {
            long selectedDateMillis = intent.getLongExtra("selected_date", -1);
            if (selectedDateMillis > 0) {
                calendar.setTimeInMillis(selectedDateMillis);
            }
        }

        // 初始化UI
        titleInput = findViewById(R.id.et_title);
        descriptionInput = findViewById(R.id.et_description);
        dateText = findViewById(R.id.tv_date);
        previewContainer = findViewById(R.id.ll_preview_container);
        preview1 = findViewById(R.id.iv_preview_1);
        preview2 = findViewById(R.id.iv_preview_2);
        preview3 = findViewById(R.id.iv_preview_3);
        preview4 = findViewById(R.id.iv_preview_4);
        preview5 = findViewById(R.id.iv_preview_5);
        generateButton = findViewById(R.id.btn_generate);
        closePreviewButton = findViewById(R.id.btn_close_preview);
        downloadAllButton = findViewById(R.id.btn_download_all);
        copyTextButton = findViewById(R.id.btn_copy_text);

        // 初始化布局标签按钮
        layoutButtons[0] = findViewById(R.id.btn_layout_1);
        layoutButtons[1] = findViewById(R.id.btn_layout_2);
        layoutButtons[2] = findViewById(R.id.btn_layout_3);
        layoutButtons[3] = findViewById(R.id.btn_layout_4);
        layoutButtons[4] = findViewById(R.id.btn_layout_5);
        layoutButtons[5] = findViewById(R.id.btn_layout_6);
        layoutButtons[6] = findViewById(R.id.btn_layout_7);
        layoutButtons[7] = findViewById(R.id.btn_layout_8);
        layoutButtons[8] = findViewById(R.id.btn_layout_9);

        // 初始化背景标签按钮
        bgViews[0] = findViewById(R.id.iv_bg_custom);
        bgViews[1] = findViewById(R.id.iv_bg_1);
        bgViews[2] = findViewById(R.id.iv_bg_2);
        bgViews[3] = findViewById(R.id.iv_bg_3);
        bgViews[4] = findViewById(R.id.iv_bg_4);
        bgViews[5] = findViewById(R.id.iv_bg_5);
        bgViews[6] = findViewById(R.id.iv_bg_6);
        bgViews[7] = findViewById(R.id.iv_bg_7);
        bgViews[8] = findViewById(R.id.iv_bg_8);
        bgViews[9] = findViewById(R.id.iv_bg_9);
        
        // 初始化自定义背景图片视图
        customBgImage = findViewById(R.id.iv_bg_custom);

        // 加载保存的设置
        try {
            // Hawk.get returns the stored value cast to the assigned type. A value of another type
            // surfaces as an exception, and the catch below then resets every setting to its
            // default.
            String savedTitle = Hawk.get("share_image_title", "");
            String savedDescription = Hawk.get("share_image_desc", "");

            // Empty stored strings are skipped, and the default text is filled in further down.
            if (!savedTitle.isEmpty()) {
                titleInput.setText(savedTitle);
            }
            if (!savedDescription.isEmpty()) {
                descriptionInput.setText(savedDescription);
            }

            // 恢复布局、背景和随机变化设置
            layoutStyle = Hawk.get("share_image_layout", 1);
            bgIndex = Hawk.get("share_image_bg", 1);
            randomVariation = Hawk.get("share_image_random", true);
            textOffset = Hawk.get("share_image_offset", true);
            mosaicApp = Hawk.get("share_image_mosaic_app", true);
            mosaicTitle = Hawk.get("share_image_mosaic_title", false);
            mosaicSize = Hawk.get("share_image_mosaic_size", 6);
            Log.d("ShareImageActivity", "设置已加载: layout=" + layoutStyle + ", bg=" + bgIndex + 
                  ", random=" + randomVariation + ", offset=" + textOffset + 
                  ", mosaicApp=" + mosaicApp + ", mosaicTitle=" + mosaicTitle + ", mosaicSize=" + mosaicSize);
        } catch (Exception e) {
            // On any failure all seven settings go back to the same defaults as the field
            // initialisers. Any title or description text already set above is kept.
            ErrorLogger.log(e, new StringBuilder("加载设置失败: "), "ShareImageActivity");
            // 使用默认值
            layoutStyle = 1;
            bgIndex = 1;
            randomVariation = true;
            textOffset = true;
            mosaicApp = true;
            mosaicTitle = false;
            mosaicSize = 6;
        }

        // 如果没有保存的标题和描述，设置默认值
        if (titleInput.getText().toString().isEmpty()) {
            titleInput.setText("野草助手");
        }
        if (descriptionInput.getText().toString().isEmpty()) {
            descriptionInput.setText("关注我们每天发布最新的分享");
        }

        // 设置返回按钮
        findViewById(R.id.iv_back).setOnClickListener(new PosterButtonListener(this, 0));

        // 初始化随机变化开关
        randomSwitch = findViewById(R.id.switch_random_variation);
        // Each optional control is null-checked, so a layout without that id simply skips its
        // wiring.
        if (randomSwitch != null) {
            // 设置初始状态
            randomSwitch.setChecked(randomVariation);
            // 设置监听器
            randomSwitch.setOnCheckedChangeListener(new RandomLayoutSwitchListener(this));
        }

        // 初始化错位排版开关
        offsetSwitch = findViewById(R.id.switch_text_offset);
        if (offsetSwitch != null) {
            // 设置初始状态
            offsetSwitch.setChecked(textOffset);
            // 设置监听器
            offsetSwitch.setOnCheckedChangeListener(new StaggerSwitchListener(this));
        }

        // 初始化打码开关和滑块
        mosaicAppSwitch = findViewById(R.id.switch_mosaic_app);
        mosaicTitleSwitch = findViewById(R.id.switch_mosaic_title);
        mosaicSizeSeekBar = findViewById(R.id.seekbar_mosaic_size);
        mosaicSizeValue = findViewById(R.id.tv_mosaic_size_value);
        mosaicSizeContainer = findViewById(R.id.ll_mosaic_size_container);
        
        // Same pattern as above: the restored state first, then the listener, so restoring does
        // not trigger it.
        if (mosaicAppSwitch != null) {
            mosaicAppSwitch.setChecked(mosaicApp);
            mosaicAppSwitch.setOnCheckedChangeListener(new AppNameMosaicSwitchListener(this));
        }
        if (mosaicTitleSwitch != null) {
            mosaicTitleSwitch.setChecked(mosaicTitle);
            mosaicTitleSwitch.setOnCheckedChangeListener(new TitleMosaicSwitchListener(this));
        }
        if (mosaicSizeSeekBar != null) {
            // 滑块进度 = 打码大小 - 3
            mosaicSizeSeekBar.setProgress(mosaicSize - 3);
            // The label shows the size itself, not the slider progress.
            if (mosaicSizeValue != null) {
                mosaicSizeValue.setText(String.valueOf(mosaicSize));
            }
            mosaicSizeSeekBar.setOnSeekBarChangeListener(new MosaicSizeListener(this));
        }
        
        // 初始化打码大小容器显示状态
        updateMosaicSizeVisibility();

        // 初始化选中状态
        updateLayoutSelection();
        updateBackgroundSelection();

        // 设置日期选择器
        findViewById(R.id.ll_date_picker).setOnClickListener(new le1(this));

        // 设置布局选择
        for (int i = 0; i < layoutButtons.length; i++) {
            // Layout numbers are 1-based while the array is 0-based. Copying into a final local
            // gives each listener its own value.
            final int layoutIndex = i + 1;
            if (layoutButtons[i] != null) {
                layoutButtons[i].setOnClickListener(new PosterChoiceListener(this, layoutIndex, 0));
            }
        }

        // 设置背景选择
        // bgViews[0] = 自定义按钮
        if (bgViews[0] != null) {
            // The custom slot has its own listener type, separate from the preset choices.
            bgViews[0].setOnClickListener(new je1(this));
        }
        // bgViews[1-9] = 预设背景
        for (int i = 1; i <= 9; i++) {
            if (bgViews[i] != null) {
                // PosterChoiceListener is created with the index as its value and a trailing 1
                // here, against a trailing 0 for the layout buttons.
                bgViews[i].setOnClickListener(new PosterChoiceListener(this, i, 1));
            }
        }

        // 设置生成按钮
        generateButton.setOnClickListener(new ie1(this));

        // 设置关闭预览按钮
        if (closePreviewButton != null) {
            closePreviewButton.setOnClickListener(new he1(this));
        }

        // 设置下载全部按钮
        if (downloadAllButton != null) {
            downloadAllButton.setOnClickListener(new ke1(this));
        }

        // 设置复制文案按钮
        if (copyTextButton != null) {
            copyTextButton.setOnClickListener(new PosterButtonListener(this, 1));
        }

        // Called last, so the header shows the calendar after any selected_date override.
        updateDateText();
    }

    /**
     * Formats with the default locale as yyyy-MM-dd. Call it again after changing calendar,
     * because dateText is not refreshed any other way.
     */
    public final void updateDateText() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        dateText.setText(sdf.format(calendar.getTime()));
    }

    /**
     * Each button is reset in every call, so only the button matching layoutStyle ends up at scale
     * 1.1, alpha 1 and elevation 4. A layoutStyle outside 1-9 leaves every button dimmed to alpha
     * 0.7.
     */
    public final void updateLayoutSelection() {
        // 布局1-9
        for (int i = 0; i < layoutButtons.length; i++) {
            if (layoutButtons[i] != null) {
                boolean isSelected = (i + 1) == layoutStyle;
                layoutButtons[i].setSelected(isSelected);
                // 选中时放大并提高不透明度
                if (isSelected) {
                    layoutButtons[i].setScaleX(1.1f);
                    layoutButtons[i].setScaleY(1.1f);
                    layoutButtons[i].setAlpha(1.0f);
                    layoutButtons[i].setElevation(4f);
                } else {
                    layoutButtons[i].setScaleX(1.0f);
                    layoutButtons[i].setScaleY(1.0f);
                    layoutButtons[i].setAlpha(0.7f);
                    layoutButtons[i].setElevation(0f);
                }
            }
        }
    }

    /**
     * Slot 0 is compared against 10 rather than 0, because 10 is the custom background value.
     * Presets compare their own index, so exactly one slot is highlighted for any bgIndex from 1
     * to 10.
     */
    public final void updateBackgroundSelection() {
        // 更新背景选择UI
        for (int i = 0; i < bgViews.length; i++) {
            if (bgViews[i] != null) {
                boolean isSelected;
                if (i == 0) {
                    // 自定义背景：当bgIndex为10时表示自定义背景被选中
                    isSelected = (bgIndex == 10);
                } else {
                    // 预设背景：索引匹配时表示选中
                    isSelected = (i == bgIndex);
                }
                // Besides the visual changes, the selected flag lets any state-list drawables on
                // the view react as well.
                bgViews[i].setSelected(isSelected);
                
                // 选中时显示高亮边框和放大效果
                if (isSelected) {
                    bgViews[i].setScaleX(1.25f);
                    bgViews[i].setScaleY(1.25f);
                    bgViews[i].setAlpha(1.0f);
                    bgViews[i].setElevation(12f);
                    // 以前景显示选中边框
                    bgViews[i].setForeground(ContextCompat.getDrawable(this, R.drawable.shape_bg_selected_border));
                } else {
                    bgViews[i].setScaleX(1.0f);
                    bgViews[i].setScaleY(1.0f);
                    bgViews[i].setAlpha(0.5f);
                    bgViews[i].setElevation(0f);
                    bgViews[i].setForeground(null);
                }
            }
        }
    }


    /**
     * Static and takes the activity explicitly. Empty input falls back to the same default texts
     * that onCreate writes into the fields.
     */
    public static void startGenerate(ShareImageActivity activity) {
        String title = EditTextHelper.getText(activity.titleInput);
        String description = EditTextHelper.getText(activity.descriptionInput);

        if (TextUtils.isEmpty(title)) {
            title = "野草助手";
        }

        if (TextUtils.isEmpty(description)) {
            description = "关注我们每天发布最新的分享";
        }

        // 在主线程更新UI
        activity.runOnUiThread(new oe(activity));

        // 在子线程执行生成逻辑
        new Thread(new PosterGenerateTask(activity, title, description)).start();
    }

    /**
     * Draws, in order: the background, an optional title, the date, a body chosen by layoutStyle,
     * and the description at the bottom. Later drawing paints over earlier drawing. At most 12
     * items are drawn in the list styles and 6 in the others; extra items are ignored.
     */
    public final Bitmap renderListBitmap(String title, String description, List<ShareItem> items) {
        final int width = 720, height = 1280;
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);

        // 绘制背景
        drawBackground(canvas, width, height);

        // One Paint is shared by every section, so each section sets the color, size, typeface and
        // alignment it needs instead of inheriting whatever the previous section left.
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        
        // 如果启用随机变化，随机修饰标题和描述
        final String finalTitle;
        final String finalDescription;
        // The prefix and suffix are chosen independently from 7 options each, giving 49 title
        // forms, one of which is the plain title. The description takes one of 6 forms, the first
        // being unchanged.
        if (randomVariation) {
            Random random = new Random();
            String[] titlePrefixes = {"", "✨ ", "🌟 ", "💫 ", "⭐ ", "🔥 ", "💎 "};
            String[] titleSuffixes = {"", " ✨", " 🌟", " 💫", " ⭐", " 🔥", " 💎"};
            String prefix = titlePrefixes[random.nextInt(titlePrefixes.length)];
            String suffix = titleSuffixes[random.nextInt(titleSuffixes.length)];
            finalTitle = prefix + title + suffix;
            
            String[] descVariants = {description, "📢 " + description, description + " 🎯",
                    "👉 " + description, description + " 👈", "💡 " + description};
            finalDescription = descVariants[random.nextInt(descVariants.length)];
        } else {
            finalTitle = title;
            finalDescription = description;
        }

        // 样式2、4、5、6不显示主标题
        boolean hideTitle = (layoutStyle == 2 || layoutStyle == 4 || layoutStyle == 5 || layoutStyle == 6);

        if (!hideTitle) {
            // 主标题
            p.setColor(Color.WHITE);
            p.setTextSize(48);
            p.setTypeface(Typeface.DEFAULT_BOLD);
            p.setTextAlign(Paint.Align.CENTER);
            
            // 错位排版：只改变垂直位置，不左右偏移
            float titleY = 80f;
            if (textOffset) {
                Random random = new Random();
                // nextInt(11) gives 0-10, so the baseline shifts by -5 to +5 pixels.
                titleY += random.nextInt(11) - 5; // -5到5像素
            }
            
            canvas.drawText(finalTitle, width / 2f, titleY, p);
            
            // 标题打码
            if (mosaicTitle) {
                // The mosaic is drawn after the text with the same paint, so its measured width
                // matches the glyphs it covers.
                drawTextMosaic(canvas, finalTitle, width / 2f, titleY, p);
            }
        }

        // 日期
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        p.setColor(Color.WHITE);
        p.setTextSize(28);
        p.setTypeface(Typeface.DEFAULT);
        p.setTextAlign(Paint.Align.CENTER);
        
        // 错位排版：只改变垂直位置
        float dateY = hideTitle ? 60f : 120f;
        if (textOffset) {
            Random random = new Random();
            dateY += random.nextInt(7) - 3; // -3到3像素
        }
        
        // dateFormat uses the default locale, unlike the Chinese-format date on the cover.
        canvas.drawText(dateFormat.format(calendar.getTime()), width / 2f, dateY, p);

        // 主体分享内容
        switch (layoutStyle) {
            case 2: // 样式2、4、5、6：垂直居中的口令列表
            case 4:
            case 5:
            case 6: {
                final int itemHeight = 45;
                final int itemSpace = 12;
                // Example: 5 items give a block of 5×45 + 4×12 = 273 px, so startY = (1280 − 273)
                // / 2 = 503 with integer division, centring the rows. The zero check leaves the
                // body empty.
                int total = Math.min(items.size(), 12);
                if (total == 0) break;
                final int startY = (height - (total * itemHeight + (total - 1) * itemSpace)) / 2;
                
                // 错位排版的随机数生成器
                Random random = new Random();

                for (int i = 0; i < total; i++) {
                    ShareItem item = items.get(i);
                    // 分享内容：组合码口令
                    String shareContent = "组合码口令：" + (item.passcode != null ? item.passcode : "");
                    p.setColor(Color.WHITE);
                    p.setTextSize(28);
                    p.setTypeface(Typeface.DEFAULT_BOLD);
                    p.setTextAlign(Paint.Align.CENTER);
                    
                    // The baseline sits half an item below the row top plus 10 px. For row 0 of
                    // that example, 503 + 22.5 + 10 = 535.5.
                    float contentY = startY + i * (itemHeight + itemSpace) + itemHeight / 2f + 10;
                    // 错位排版：只改变垂直位置
                    if (textOffset) {
                        // One Random is created per section and reused for each row, rather than a
                        // new one per line.
                        contentY += random.nextInt(7) - 3;
                    }
                    
                    canvas.drawText(shareContent, width / 2f, contentY, p);
                    
                    // 打码 - 仅当APP打码开关开启时
                    if (mosaicApp) {
                        // The text is centre-aligned, so the mosaic's left edge is the centre
                        // minus half the measured width. It spans from ascent to descent and
                        // covers only the label, so the passcode after it stays readable.
                        drawMosaic(canvas, width / 2f - p.measureText(shareContent) / 2f, contentY + p.getFontMetrics().ascent, p.measureText("组合码口令："), p.getFontMetrics().descent - p.getFontMetrics().ascent);
                    }
                }
                break;
            }

            case 3: // 样式3、7、8、9：两行三列的小卡片
            case 7:
            case 8:
            case 9:
            {
                // Three 213-px columns start at x=40, so the column centres are 146, 359 and 572.
                // Rows are 435 px apart, with images at y=200 and y=635.
                final int itemWidth = 213;
                final int itemHeight = 435;
                final int imgSize = 96;  // 图片尺寸
                int total = Math.min(items.size(), 6);  // 最多6个（2行3列）
                
                // 错位排版的随机数生成器
                Random random = new Random();
                // Alignment is set once for the whole grid. Every drawText below uses centerX and
                // relies on CENTER staying in effect.
                p.setTextAlign(Paint.Align.CENTER);

                // 绘制卡片
                for (int i = 0; i < total; i++) {
                    ShareItem item = items.get(i);
                    int row = i / 3;
                    int col = i % 3;
                    int centerX = col * itemWidth + 40 + itemWidth / 2;
                    int imgY = row * itemHeight + 190 + 10;
                    
                    // 绘制项目图片
                    Bitmap cachedBitmap = bitmapCache.get(item.imageUrl);
                    if (cachedBitmap != null) {
                        // Scaled to 96×96 with filtering first, so the pixelation below starts
                        // from a fixed-size image.
                        Bitmap scaledBitmap = Bitmap.createScaledBitmap(cachedBitmap, imgSize, imgSize, true);
                        Paint mosaicPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                        if (mosaicApp) {
                            // 应用打码效果
                            Bitmap mosaicBitmap = Bitmap.createScaledBitmap(scaledBitmap, mosaicSize, mosaicSize, false);
                            mosaicBitmap = Bitmap.createScaledBitmap(mosaicBitmap, imgSize, imgSize, false);
                            canvas.drawBitmap(mosaicBitmap, centerX - imgSize / 2f, imgY, mosaicPaint);
                        } else {
                            // 不打码，直接绘制原图
                            canvas.drawBitmap(scaledBitmap, centerX - imgSize / 2f, imgY, mosaicPaint);
                        }
                    } else {
                        // 没有图片时，绘制首字母背景
                        RectF imgBg = new RectF(centerX - imgSize / 2f, imgY, centerX + imgSize / 2f, imgY + imgSize);
                        // The placeholder clears the shader, so a translucent rounded square is
                        // drawn with the plain color.
                        p.setColor(0x55FFFFFF);
                        p.setShader(null);
                        canvas.drawRoundRect(imgBg, 16, 16, p);
                        p.setColor(Color.WHITE);
                        p.setTextSize(28);
                        // Requires a non-null title. An empty title shows "?".
                        String firstChar = item.title.length() > 0 ? item.title.substring(0, 1) : "?";
                        canvas.drawText(firstChar, centerX, imgY + imgSize / 2f + 10, p);
                    }
                    
                    // 绘制工具名
                    p.setColor(Color.WHITE);
                    p.setTextSize(22);
                    p.setTypeface(Typeface.DEFAULT_BOLD);
                    // Baseline 28 px under the 96-px image.
                    float titleY = imgY + imgSize + 28;
                    // 错位排版：只改变垂直位置，不左右偏移
                    if (textOffset) {
                        titleY += random.nextInt(9) - 4;
                    }
                    // 181 px leaves a margin inside the 213-px column.
                    String displayTitle = ellipsize(item.title, p, 181);
                    canvas.drawText(displayTitle, centerX, titleY, p);
                    
                    // 工具名打码 - 仅当APP打码开关开启时
                    if (mosaicApp) {
                        // In this grid the app-name switch, not the title switch, controls masking
                        // the item names.
                        drawTextMosaic(canvas, displayTitle, centerX, titleY, p);
                    }
                    
                    // 绘制口令（金色）
                    p.setColor(0xFFFFD700);
                    p.setTextSize(18);
                    p.setTypeface(Typeface.DEFAULT);
                    // The passcode follows 26 px under the item name and inherits its jitter, plus
                    // its own.
                    float passcodeY = titleY + 26;
                    // 错位排版：只改变垂直位置
                    if (textOffset) {
                        passcodeY += random.nextInt(7) - 3;
                    }
                    String passcode = item.passcode;
                    if (passcode == null) {
                        passcode = "";
                    }
                    canvas.drawText("口令:" + passcode, centerX, passcodeY, p);
                }
                break;
            }

            default: // 默认样式：卡片列表
            {
                // Cards are 150 px tall with 20 px gaps, from y=160. Card i starts at 160 + 170i,
                // so the sixth card spans 1010-1160, clear of the footer at 1240.
                final int itemHeight = 150;
                final int spacing = 20;
                final int startY = 160; // 紧跟在日期下方
                final int PADDING = 32;
                final float imgSize = 80;
                
                // 错位排版的随机数生成器
                Random random = new Random();

                for (int i = 0; i < items.size() && i < 6; i++) {
                    ShareItem item = items.get(i);
                    int boxTop = startY + i * (itemHeight + spacing);

                    // 半透明卡片
                    p.setShader(null);
                    // Setting the shader to null first matters when earlier drawing on this paint
                    // left a shader set; otherwise the card fill would use that shader instead of
                    // the color.
                    p.setColor(0x33FFFFFF);
                    RectF rect = new RectF(PADDING, boxTop, width - PADDING, boxTop + itemHeight);
                    canvas.drawRoundRect(rect, 12, 12, p);

                    // 绘制项目图片
                    float cardTopPadding = 35; // 图片距卡片顶部35px
                    // The 80-px image starts 35 px into the card and ends at 115, inside the
                    // 150-px card.
                    float imgY = boxTop + cardTopPadding;
                    Bitmap cachedBitmap = bitmapCache.get(item.imageUrl);
                    if (cachedBitmap != null) {
                        // 绘制图片背景（半透明白色圆角矩形）
                        RectF imgBg = new RectF(PADDING + 15, imgY, PADDING + 15 + imgSize, imgY + imgSize);
                        p.setColor(0x66FFFFFF);
                        canvas.drawRoundRect(imgBg, 12, 12, p);
                        // 绘制图片
                        Bitmap scaledBitmap = Bitmap.createScaledBitmap(cachedBitmap, (int)imgSize, (int)imgSize, true);
                        Paint mosaicPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                        if (mosaicApp) {
                            // 应用打码效果
                            Bitmap mosaicBitmap = Bitmap.createScaledBitmap(scaledBitmap, mosaicSize, mosaicSize, false);
                            mosaicBitmap = Bitmap.createScaledBitmap(mosaicBitmap, (int)imgSize, (int)imgSize, false);
                            canvas.drawBitmap(mosaicBitmap, PADDING + 15, imgY, mosaicPaint);
                        } else {
                            // 不打码，直接绘制原图
                            canvas.drawBitmap(scaledBitmap, PADDING + 15, imgY, mosaicPaint);
                        }
                    } else {
                        // 没有图片时，绘制首字母背景
                        RectF imgBg = new RectF(PADDING + 15, imgY, PADDING + 15 + imgSize, imgY + imgSize);
                        p.setColor(0x66FFFFFF);
                        canvas.drawRoundRect(imgBg, 12, 12, p);
                        p.setColor(0xAAFFFFFF);
                        p.setTextSize(24);
                        p.setTextAlign(Paint.Align.CENTER);
                        String firstChar = item.title.length() > 0 ? item.title.substring(0, 1) : "?";
                        canvas.drawText(firstChar, PADDING + 15 + imgSize / 2f, imgY + imgSize / 2f + 8, p);
                    }

                    // 推荐标识
                    int textStart = PADDING + 15 + (int)imgSize + 15; // 图片右侧留15px间距
                    int titleStart = textStart;
                    // The 48-px tag pushes only the title right, by 56 px (the tag plus an 8-px
                    // gap). The lines below it stay at textStart.
                    if (item.recommended) {
                        // 绘制推荐标签
                        p.setColor(0xFFFF6B6B);
                        RectF tagRect = new RectF(titleStart, boxTop + 20, titleStart + 48, boxTop + 42);
                        canvas.drawRoundRect(tagRect, 4, 4, p);
                        p.setColor(Color.WHITE);
                        p.setTextSize(16);
                        p.setTextAlign(Paint.Align.CENTER);
                        canvas.drawText("推荐", titleStart + 24, boxTop + 36, p);
                        titleStart += 56;
                    }

                    // 标题
                    p.setColor(Color.WHITE);
                    p.setTextSize(30);
                    // LEFT alignment is needed because titleStart is a left edge. The placeholder
                    // branch above may have left CENTER set.
                    p.setTextAlign(Paint.Align.LEFT);
                    p.setTypeface(Typeface.DEFAULT_BOLD);
                    
                    float titleY = boxTop + 50;
                    // 错位排版：只改变垂直位置
                    if (textOffset) {
                        titleY += random.nextInt(7) - 3;
                    }
                    
                    // Example: without the tag the limit is 720 − 142 − 32 − 20 = 526 px; with the
                    // tag it is 470 px.
                    String displayTitle = ellipsize(item.title, p, width - titleStart - PADDING - 20);
                    canvas.drawText(displayTitle, titleStart, titleY, p);
                    
                    // 标题打码 - 仅当APP打码开关开启时
                    if (mosaicApp) {
                        // The text is left-aligned, so the mosaic starts at titleStart and spans
                        // the measured width of the shortened title.
                        float titleWidth = p.measureText(displayTitle);
                        float titleHeight = p.getFontMetrics().descent - p.getFontMetrics().ascent;
                        drawMosaic(canvas, titleStart, titleY + p.getFontMetrics().ascent, titleWidth, titleHeight);
                    }

                    // 口令
                    p.setTextSize(26);
                    p.setTypeface(Typeface.DEFAULT);
                    p.setColor(0xFFFFD700);
                    float passcodeY = boxTop + 85;
                    // 错位排版
                    if (textOffset) {
                        passcodeY += random.nextInt(7) - 3;
                    }
                    canvas.drawText("口令: " + (item.passcode != null ? item.passcode : ""), textStart, passcodeY, p);

                    // 评分星星
                    p.setColor(0xFFFFD700);
                    p.setTextSize(18);
                    StringBuilder stars = new StringBuilder();
                    // Ratings above 5 show 5 stars, and zero or negative values show five empty
                    // stars. Example: 3 gives ★★★☆☆.
                    int rating = Math.min(item.rating, 5);
                    for (int s = 0; s < rating; s++) stars.append("★");
                    for (int s = rating; s < 5; s++) stars.append("☆");
                    float starsY = boxTop + 115;
                    if (textOffset) {
                        starsY += random.nextInt(5) - 2;
                    }
                    canvas.drawText(stars.toString(), textStart, starsY, p);

                    // 版本号
                    p.setColor(0xAAFFFFFF);
                    p.setTextSize(16);
                    // Right-aligned at 720 − 32 − 15 = 673, so the version text ends inside the
                    // card's right edge.
                    p.setTextAlign(Paint.Align.RIGHT);
                    float versionY = boxTop + 115;
                    if (textOffset) {
                        versionY += random.nextInt(5) - 2;
                    }
                    canvas.drawText("V" + item.version, width - PADDING - 15, versionY, p);
                }
                break;
            }
        }

        // 底部副标题
        p.setTextAlign(Paint.Align.CENTER);
        p.setTextSize(22);
        p.setColor(0xCCFFFFFF);
        float subtitleY = 1240;
        // 错位排版：只改变垂直位置
        if (textOffset) {
            Random random = new Random();
            subtitleY += random.nextInt(9) - 4;
        }
        canvas.drawText(finalDescription, width / 2f, subtitleY, p);

        return bmp;
    }

    /**
     * Cover page: random faint symbols and glow spots, two divider lines at 1/4 and 3/4 of the
     * height, then the title at 1/6, the date at 1/2 and the description at 5/6, each drawn
     * through drawShadowText.
     */
    public final Bitmap renderCoverBitmap(String title, String description) {
        final int width = 720, height = 1280;
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);

        // 绘制背景
        drawBackground(canvas, width, height);

        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        
        // 绘制随机装饰效果
        Random random = new Random();
        
        // 随机星星和闪光
        String[] starEffects = {"✦", "✧", "★", "☆", "◆", "◇", "●", "○"};
        // nextInt(10) gives 0-9, so 15-24 symbols are drawn.
        int starCount = 15 + random.nextInt(10); // 15-24个装饰
        for (int i = 0; i < starCount; i++) {
            float x = random.nextFloat() * width;
            float y = random.nextFloat() * height;
            int alpha = 30 + random.nextInt(50);
            float starSize = 12 + random.nextFloat() * 24;
            // Puts the alpha in the top byte over white. Example: alpha 50 gives 0x32FFFFFF. With
            // alpha 30-79 the symbols stay faint.
            p.setColor((alpha << 24) | 0xFFFFFF);
            p.setTextSize(starSize);
            p.setTextAlign(Paint.Align.CENTER);
            p.setStyle(Paint.Style.FILL);
            // save and restore confine each random rotation to one symbol, so the next symbol's
            // rotation is not added on top.
            canvas.save();
            canvas.rotate(random.nextFloat() * 360, x, y);
            canvas.drawText(starEffects[random.nextInt(starEffects.length)], x, y, p);
            canvas.restore();
        }
        
        // 随机光晕效果
        int glowCount = 3 + random.nextInt(3);
        for (int i = 0; i < glowCount; i++) {
            float x = random.nextFloat() * width;
            float y = random.nextFloat() * height;
            float radius = 40 + random.nextFloat() * 60;
            
            // 绘制光晕
            for (int r = (int)radius; r > 0; r -= 8) {
                int alpha = (int)((1 - (float)r / radius) * 15);
                p.setColor((alpha << 24) | 0xFFFFFF);
                canvas.drawCircle(x, y, r, p);
            }
        }
        
        // 上下两条分隔线
        p.setColor(0x28FFFFFF);
        p.setStrokeWidth(2);
        // STROKE applies only to the two lines. FILL is restored right after them.
        p.setStyle(Paint.Style.STROKE);
        float lineY1 = height / 4f;
        float lineY2 = height * 3f / 4f;
        float lineStartX = width * 0.2f;
        float lineEndX = width * 0.8f;
        canvas.drawLine(lineStartX, lineY1, lineEndX, lineY1, p);
        canvas.drawLine(lineStartX, lineY2, lineEndX, lineY2, p);
        p.setStyle(Paint.Style.FILL);

        // 如果启用随机变化，随机修饰标题和描述
        final String finalTitle;
        final String finalDescription;
        // Same idea as the list page, but with 8 options each (64 title forms), including 🎯 and
        // extra description forms.
        if (randomVariation) {
            Random variantRandom = new Random();
            String[] prefixes = {"", "✨ ", "🌟 ", "💫 ", "⭐ ", "🔥 ", "💎 ", "🎯 "};
            String[] suffixes = {"", " ✨", " 🌟", " 💫", " ⭐", " 🔥", " 💎", " 🎯"};
            String prefix = prefixes[variantRandom.nextInt(prefixes.length)];
            String suffix = suffixes[variantRandom.nextInt(suffixes.length)];
            finalTitle = prefix + title + suffix;
            
            // 随机修饰描述文字
            String[] descVariants = {description, "📢 " + description, description + " 🎯",
                    "👉 " + description, description + " 👈", "💡 " + description,
                    "🌈 " + description, description + " ✨"};
            finalDescription = descVariants[variantRandom.nextInt(descVariants.length)];
        } else {
            finalTitle = title;
            finalDescription = description;
        }

        // 主标题（随机位置偏移）
        Random offsetRandom = new Random();
        float titleY = height / 6f;
        // 错位排版：只改变垂直位置
        if (textOffset) {
            titleY += offsetRandom.nextInt(21) - 10; // -10到10像素
        }
        drawShadowText(canvas, p, finalTitle, width / 2f, titleY, 56, true);
        
        // 标题打码
        if (mosaicTitle) {
            // drawShadowText leaves the paint at the title typeface but in a translucent color.
            // Size and alignment are set again so the measured width matches the drawn title.
            p.setTextSize(56);
            p.setTextAlign(Paint.Align.CENTER);
            drawTextMosaic(canvas, finalTitle, width / 2f, titleY, p);
        }

        // 日期
        float dateY = height / 2f;
        // 错位排版：只改变垂直位置
        if (textOffset) {
            dateY += offsetRandom.nextInt(21) - 10; // -10到10像素
        }
        // Always uses the Chinese locale and 年月日 format, independent of the device locale.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy年MM月dd日", Locale.CHINA);
        drawShadowText(canvas, p, dateFormat.format(calendar.getTime()), width / 2f, dateY, 36, false);

        // 副标题
        if (!TextUtils.isEmpty(finalDescription)) {
            float descY = height * 5f / 6f;
            // 错位排版：只改变垂直位置
            if (textOffset) {
                descY += offsetRandom.nextInt(21) - 10; // -10到10像素
            }
            drawShadowText(canvas, p, finalDescription, width / 2f, descY, 28, false);
        }

        return bmp;
    }

    /**
     * 绘制带阴影的文字
     */
    public final void drawShadowText(Canvas canvas, Paint p, String text, float x, float y, float size, boolean isTitle) {
        // Draws five passes in order: a shadow offset by 4,4, a dark 4-px stroke, a light-blue
        // 2-px stroke, a white fill and a translucent highlight 1 px higher. Later passes paint
        // over earlier ones, so reordering changes the look.
        p.setTextAlign(Paint.Align.CENTER);
        p.setTextSize(size);
        p.setTypeface(isTitle ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);

        // 绘制阴影（黑色偏移）
        p.setColor(0x78000000); // 半透明黑色
        p.setStyle(Paint.Style.FILL);
        // The shadow is drawn first so every later pass covers it except at the offset edges.
        canvas.drawText(text, x + 4, y + 4, p);

        // 绘制描边（深色）
        p.setColor(0xC8323232); // 半透明深灰
        // A stroke straddles the glyph outline. The white fill drawn later covers its inner half,
        // leaving an outer rim.
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(4);
        canvas.drawText(text, x, y, p);

        // 绘制内描边（浅蓝色）
        p.setColor(0x96C8C8FF); // 半透明浅蓝
        p.setStrokeWidth(2);
        // Drawn at half the width over the 4-px stroke, so the blue shows as an inner line of the
        // dark outline.
        canvas.drawText(text, x, y, p);

        // 绘制填充（白色）
        p.setStyle(Paint.Style.FILL);
        p.setColor(Color.WHITE);
        canvas.drawText(text, x, y, p);

        // 绘制高光（近白色，上移1px）
        p.setColor(0x64FFFFFF); // 半透明白色
        // Leaves the paint in FILL style with this translucent color; callers that draw afterwards
        // must set their own color.
        canvas.drawText(text, x, y - 1, p);
    }

    /**
     * 绘制背景（渐变或自定义图片）
     */
    public final void drawBackground(Canvas canvas, int width, int height) {
        // Uses the custom image only when bgIndex is 10 and a bitmap exists. Otherwise it draws a
        // gradient whose index is clamped to 0-8. Example: bgIndex 10 without an image gives
        // min(9, 8) = 8, the last color; bgIndex 0 gives index 0.
        Paint p = new Paint();
        // bgIndex 10 = 自定义背景，1-9 = 预设背景
        if (bgIndex == 10 && customBackground != null) {
            // 绘制自定义背景
            Bitmap scaledBg = Bitmap.createScaledBitmap(customBackground, width, height, true);
            canvas.drawBitmap(scaledBg, 0, 0, p);
            // 添加半透明遮罩
            p.setColor(Color.argb(100, 0, 0, 0));
            canvas.drawRect(0, 0, width, height, p);
        } else {
            // 绘制渐变背景（预设）
            int idx = Math.max(0, Math.min(bgIndex - 1, GRADIENT_COLORS.length - 1));
            int topColor = GRADIENT_COLORS[idx];
            // The bottom color keeps the alpha and takes 70% of each channel. Example: 0xFF1B5E20
            // gives red 27→19, green 94→66 and blue 32→22.
            int bottomColor = Color.argb(Color.alpha(topColor), 
                    Math.round(Color.red(topColor) * 0.7f), 
                    Math.round(Color.green(topColor) * 0.7f), 
                    Math.round(Color.blue(topColor) * 0.7f));
            // Runs vertically from y=0 to y=height, and CLAMP holds the end colors past those
            // points.
            LinearGradient grad = new LinearGradient(0, 0, 0, height, topColor, bottomColor, Shader.TileMode.CLAMP);
            p.setShader(grad);
            canvas.drawRect(0, 0, width, height, p);
        }
    }

    // 保存Bitmap到相册
    public final void saveBitmapsToGallery() {
        // Any exception stops the remaining saves and shows the failure toast. Images already
        // written stay in place.
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
            // One timestamp per call, so a batch shares the name share_<stamp>_1.png, _2.png and
            // so on.
            String dateStr = dateFormat.format(System.currentTimeMillis());

            int saveCount = 0;

            // From Android 10, MediaStore inserts with RELATIVE_PATH place files under
            // Pictures/ShareImages. Older versions write to the public Pictures directory
            // directly, which needs the storage permission handled in onRequestPermissionsResult.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Android 10及以上使用 MediaStore
                ContentResolver resolver = getContentResolver();

                for (int i = 0; i < generatedBitmaps.size(); i++) {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.DISPLAY_NAME, "share_" + dateStr + "_" + (i + 1) + ".png");
                    values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
                    values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/ShareImages");

                    // A null Uri or stream skips that image without counting it, so the toast may
                    // report fewer images than generated.
                    Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

                    if (uri != null) {
                        OutputStream os = resolver.openOutputStream(uri);
                        if (os != null) {
                            // PNG is lossless, so the quality value of 100 has no effect on the
                            // output.
                            generatedBitmaps.get(i).compress(Bitmap.CompressFormat.PNG, 100, os);
                            os.close();
                            saveCount++;
                        }
                    }
                }
            } else {
                // Android 9及以下使用传统方式
                File picturesDir = new File(Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES), "ShareImages");
                // If the directory cannot be made, the FileOutputStream below throws and the catch
                // reports the failure.
                if (!picturesDir.exists()) {
                    picturesDir.mkdirs();
                }

                for (int i = 0; i < generatedBitmaps.size(); i++) {
                    File file = new File(picturesDir, "share_" + dateStr + "_" + (i + 1) + ".png");
                    FileOutputStream fos = new FileOutputStream(file);
                    generatedBitmaps.get(i).compress(Bitmap.CompressFormat.PNG, 100, fos);
                    fos.close();
                    saveCount++;
                }
            }

            Toast.makeText(this, "已保存 " + saveCount + " 张图片到 Pictures/ShareImages",
                    Toast.LENGTH_LONG).show();

        } catch (Exception e) {
            Toast.makeText(this, "保存失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    // 文字截断（超出宽度时加 ...）
    public final String ellipsize(String text, Paint paint, float maxWidth) {
        // Text that already fits is returned unchanged. Otherwise one character at a time is
        // dropped from the end until prefix + "..." fits; if nothing fits, the result is just
        // "...".
        if (paint.measureText(text) <= maxWidth) return text;
        float ellipsisWidth = paint.measureText("...");
        int end = text.length();
        while (end > 0 && paint.measureText(text.substring(0, end)) + ellipsisWidth > maxWidth) {
            end--;
        }
        return text.substring(0, end) + "...";
    }

    // 下载图片并解码为 Bitmap（带超时），失败时返回null
    public final Bitmap downloadBitmap(String urlString) {
        // Returns null on any exception and when BitmapFactory cannot decode the stream. Android
        // forbids network access on the main thread, so call this only from a worker thread.
        HttpURLConnection conn = null;
        try {
            URL url = new URL(urlString);
            conn = (HttpURLConnection) url.openConnection();
            // 5-second limits each for connecting and for waiting on data, so a stalled host fails
            // within seconds instead of blocking the worker.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setDoInput(true);
            conn.connect();
            InputStream is = conn.getInputStream();
            Bitmap bmp = BitmapFactory.decodeStream(is);
            is.close();
            return bmp;
        } catch (Exception e) {
            return null;
        }
    }

    // 重置生成按钮状态
    public final void resetGenerateButton() {
        // Touches views, so it must run on the UI thread.
        generating = false;
        generateButton.setText("确定生成");
        generateButton.setEnabled(true);
    }

    @Override
    public void onPause() {
        // Saving on every pause keeps the settings even when the process is later killed in the
        // background.
        super.onPause();
        // 保存设置
        saveSettings();
    }

    @Override
    public void onBackPressed() {
        // 返回时保存设置
        saveSettings();
        super.onBackPressed();
    }

    /**
     * 保存设置到Hawk
     */
    public final void saveSettings() {
        // Text is trimmed and empty strings are not written, so clearing a field keeps the
        // previously saved text, and the next onCreate restores it. Other settings are always
        // written.
        try {
            String title = titleInput.getText().toString().trim();
            String description = descriptionInput.getText().toString().trim();
            
            if (!title.isEmpty()) {
                Hawk.put("share_image_title", title);
            }
            if (!description.isEmpty()) {
                Hawk.put("share_image_desc", description);
            }
            
            // 保存布局、背景和随机变化设置
            Hawk.put("share_image_layout", layoutStyle);
            Hawk.put("share_image_bg", bgIndex);
            Hawk.put("share_image_random", randomVariation);
            Hawk.put("share_image_offset", textOffset);
            Hawk.put("share_image_mosaic_app", mosaicApp);
            Hawk.put("share_image_mosaic_title", mosaicTitle);
            Hawk.put("share_image_mosaic_size", mosaicSize);
            Log.d("ShareImageActivity", "设置已保存: layout=" + layoutStyle + ", bg=" + bgIndex + 
                  ", random=" + randomVariation + ", offset=" + textOffset + 
                  ", mosaicApp=" + mosaicApp + ", mosaicTitle=" + mosaicTitle + ", mosaicSize=" + mosaicSize);
        } catch (Exception e) {
            ErrorLogger.log(e, new StringBuilder("保存设置失败: "), "ShareImageActivity");
        }
    }

    /**
     * 更新打码大小容器可见性
     */
    public final void updateMosaicSizeVisibility() {
        // Shown when either mosaic flag is on. Call it again after changing mosaicApp or
        // mosaicTitle.
        if (mosaicSizeContainer != null) {
            // 任一打码开关打开，就显示打码设置模块
            boolean shouldShow = mosaicApp || mosaicTitle;
            mosaicSizeContainer.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * 在Canvas上绘制文字打码效果（覆盖文字区域）
     */
    public final void drawTextMosaic(Canvas canvas, String text, float centerX, float baselineY, Paint textPaint) {
        // Assumes centre-aligned text at the paint's current size. Ascent is negative, so top lies
        // above the baseline and the box spans ascent to descent.
        float textWidth = textPaint.measureText(text);
        float textHeight = textPaint.getFontMetrics().descent - textPaint.getFontMetrics().ascent;
        float left = centerX - textWidth / 2f;
        float top = baselineY + textPaint.getFontMetrics().ascent;
        
        drawMosaic(canvas, left, top, textWidth, textHeight);
    }

    /**
     * 在Canvas上绘制打码效果（覆盖指定矩形区域）
     */
    public final void drawMosaic(Canvas canvas, float left, float top, float width, float height) {
        // Covers the rectangle with square blocks of random gray (brightness 100-199, alpha 200),
        // clipping the last row and column to the rectangle. Example: size 6 gives 12-px blocks,
        // so a 100-px width takes 9 columns, the last one 4 px wide.
        Paint mosaicPaint = new Paint();
        mosaicPaint.setStyle(Paint.Style.FILL);
        Random random = new Random();
        
        // 打码块边长（随打码大小调整，最小6）
        float blockSize = Math.max(6.0f, mosaicSize * 2.0f);
        
        // 绘制随机灰度的打码块
        for (float x = left; x < left + width; x += blockSize) {
            for (float y = top; y < top + height; y += blockSize) {
                int brightness = 100 + random.nextInt(100); // 100-199亮度
                int color = Color.argb(200, brightness, brightness, brightness);
                mosaicPaint.setColor(color);
                
                // 绘制打码块（不超出区域边界）
                float blockY = Math.min(y + blockSize, top + height);
                float blockX = Math.min(x + blockSize, left + width);
                canvas.drawRect(x, y, blockX, blockY, mosaicPaint);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request 1002 is handled here. An empty grantResults array, as when the request is
        // cancelled, counts as a denial.
        if (requestCode == 1002) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                saveBitmapsToGallery();
            } else {
                Toast.makeText(this, "需要存储权限才能保存图片", Toast.LENGTH_SHORT).show();
            }
        }
    }

    // 内部类：项目数据
    public static class ShareItem {
        /**
         * Must be non-null, because the renderers call length() on it for the placeholder
         * character.
         */
        public String title;      // 项目标题
        /**
         * A null value is drawn as an empty passcode.
         */
        public String passcode;   // 分享口令
        public String version;    // 版本
        /**
         * Values above 5 show five full stars, and values of 0 or below show five empty ones.
         */
        public int rating;        // 评分，最多显示5颗星
        public boolean recommended; // 是否推荐
        /**
         * Used only as the key into bitmapCache; the renderers never download it themselves.
         */
        public String imageUrl;   // 项目图片URL
    }
}
