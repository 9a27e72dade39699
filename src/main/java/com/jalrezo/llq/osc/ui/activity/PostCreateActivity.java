/*
 * Runs the form for a new forum post: the user picks a category, fills in a title, an fxm field
 * and content, and may attach an image. onCreate binds the views, checks for a cached login and
 * requests the category list, and populateSpinner fills the spinner from columnList. An image
 * returned from the picker is previewed from its URI, then downsampled, rotated to its EXIF
 * orientation, scaled to at most 1280 pixels per side and written as a JPEG in the cache
 * directory. JPEG quality is lowered until the file fits 200 KB or reaches 10. imageFile holds the
 * result, or null when preparing it failed.
 */
package com.jalrezo.llq.osc.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.base.BackButtonListener;
import androidx.base.BackClickListener;
import androidx.base.ImagePickerClickListener;
import androidx.base.SpinnerSelectionListener;
import androidx.base.TitleClickListener;
import androidx.base.ApiUtils;
import androidx.base.UserService;
import androidx.base.ApiRequest;

import com.bumptech.glide.Glide;
import com.hzllq.app.R;
import com.jalrezo.llq.osc.beanry.ReUserBean;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Post create Activity
 * Allows users to create new posts in the forum
 */
public class PostCreateActivity extends AppCompatActivity {

    public static final int DEFAULT_TYPE_INDEX = 0;
    
    public Spinner typeSpinner;
    public EditText titleInput;
    public EditText fxmInput;
    public EditText contentInput;
    public ImageView imagePreview;
    public TextView fxmLabel;
    public Button submitButton;
    
    public int currentTypeIndex = DEFAULT_TYPE_INDEX;
    /**
     * The spinner lists names in the same order as this list, so a spinner position is also an
     * index into it.
     */
    public List<BbsCategory> columnList = new ArrayList<>();
    public long lastClickTime = 0;
    /**
     * URI of the last picked image, used for the preview and for both decode passes.
     */
    public Uri selectedImageUri;
    /**
     * Compressed JPEG ready for upload, or null when decoding or compression failed.
     */
    public File imageFile;
    
    /**
     * A category as shown in the spinner: an id and a display name.
     */
    public static class BbsCategory {
        public int id;
        public String name;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bbs_create);
        
        initViews();
        loadCategories();
    }
    
    private void initViews() {
        findViewById(R.id.ivBack).setOnClickListener(new BackButtonListener(this));
        findViewById(R.id.tvPageTitle).setOnClickListener(new TitleClickListener(this));
        
        typeSpinner = findViewById(R.id.spinnerType);
        titleInput = findViewById(R.id.etTitle);
        fxmInput = findViewById(R.id.etFxm);
        contentInput = findViewById(R.id.etContent);
        imagePreview = findViewById(R.id.ivImagePreview);
        fxmLabel = findViewById(R.id.tvFxmLabel);
        submitButton = findViewById(R.id.btnSubmit);
        
        findViewById(R.id.imagePickerContainer).setOnClickListener(new ImagePickerClickListener(this));
        // Submit clicks go to a listener object that holds this activity.
        submitButton.setOnClickListener(new BackClickListener(this));
        
        typeSpinner.setOnItemSelectedListener(new SpinnerSelectionListener(this));
        
        // With no cached user, or with an empty token, a login prompt is shown and the activity is
        // finished.
        ReUserBean user = UserService.getUser("");
        if (user == null || !ApiUtils.isNotEmpty(user.msg.token)) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
            finish();
        }
    }
    
    private void loadCategories() {
        String url = ApiUtils.buildUrl("bbs_list");
        
        // The category request carries no parameters; its callback holds this activity.
        new ApiRequest<>(url).execute(new CategoryListCallback(this));
    }
    
    /**
     * Static so callers that hold the activity can rebuild the spinner; only category names are
     * shown, so ids are looked up through the shared order of columnList.
     */
    public static void populateSpinner(PostCreateActivity activity) {
        List<String> typeNames = new ArrayList<>();
        for (BbsCategory category : activity.columnList) {
            typeNames.add(category.name);
        }
        
        ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, typeNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        activity.typeSpinner.setAdapter(adapter);
    }
    

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // Acts only on a successful result for request code 1001 that carries data.
        if (requestCode == 1001 && resultCode == RESULT_OK && data != null) {
            selectedImageUri = data.getData();
            if (selectedImageUri != null) {
                // The preview is loaded from the URI itself and does not depend on the compressed
                // file made below.
                Glide.with(this)
                        .asDrawable()
                        .load(selectedImageUri)
                        .centerCrop()
                        .into(imagePreview);
                imagePreview.setVisibility(View.VISIBLE);
                findViewById(R.id.imagePickerIcon).setVisibility(View.GONE);

                try {
                    InputStream inputStream = getContentResolver().openInputStream(selectedImageUri);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // First pass reads only the dimensions, without allocating pixels.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeStream(inputStream, null, options);
                    inputStream.close();

                    int originalWidth = options.outWidth;
                    int originalHeight = options.outHeight;
                    int maxSize = 1280;
                    
                    // Doubles the sample size while half of a side divided by it stays at or above
                    // 1280. Example: 4000x3000 gives halves of 2000x1500; at 1 that is too big, at
                    // 2 it is 1000x750, so the image decodes at 2000x1500.
                    int inSampleSize = 1;
                    if (originalWidth > maxSize || originalHeight > maxSize) {
                        int halfWidth = originalWidth / 2;
                        int halfHeight = originalHeight / 2;
                        while ((halfWidth / inSampleSize) >= maxSize || (halfHeight / inSampleSize) >= maxSize) {
                            inSampleSize *= 2;
                        }
                    }

                    // The first stream was used up reading the bounds, so the image is opened
                    // again for the real decode.
                    inputStream = getContentResolver().openInputStream(selectedImageUri);
                    options.inJustDecodeBounds = false;
                    options.inSampleSize = inSampleSize;
                    Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, options);
                    inputStream.close();

                    // A failed decode leaves no file, so imageFile is cleared.
                    if (bitmap == null) {
                        Log.e("PostCreate", "Failed to decode bitmap");
                        imageFile = null;
                        return;
                    }

                    // Rotation comes before scaling so the size check uses the final width and
                    // height.
                    bitmap = rotateIfNeeded(selectedImageUri, bitmap);

                    int width = bitmap.getWidth();
                    int height = bitmap.getHeight();
                    
                    // Scales by the smaller ratio to keep the aspect ratio; for 2000x1500 that is
                    // min(0.64, 0.853) = 0.64, giving 1280x960.
                    if (width > maxSize || height > maxSize) {
                        float scale = Math.min((float) maxSize / width, (float) maxSize / height);
                        Matrix matrix = new Matrix();
                        matrix.postScale(scale, scale);
                        Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
                        // createBitmap can return the same object when there is nothing to change,
                        // so the old bitmap is recycled only when a new one was made.
                        if (scaledBitmap != bitmap) {
                            bitmap.recycle();
                            bitmap = scaledBitmap;
                        }
                    }

                    // The millisecond timestamp in the name gives each pick its own cache file.
                    imageFile = new File(getCacheDir(), "upload_" + System.currentTimeMillis() + ".jpg");
                    int quality = 90;
                    
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
                    
                    // Starting at 90, quality drops by 10 while the output exceeds 200 KB, with 10
                    // as the floor. At 10 the result is kept even if it is still larger.
                    while (baos.size() > 200 * 1024 && quality > 10) {
                        baos.reset();
                        quality -= 10;
                        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
                    }
                    
                    // try-with-resources closes the file stream even if the write fails.
                    try (FileOutputStream fos = new FileOutputStream(imageFile)) {
                        fos.write(baos.toByteArray());
                        fos.flush();
                    }
                    baos.close();
                    
                    // The bitmap is no longer needed once its bytes are saved, because the preview
                    // comes from Glide.
                    bitmap.recycle();

                    Log.d("PostCreate", "Image compressed: quality=" + quality + ", size=" + imageFile.length() / 1024 + "KB");
                        
                } catch (Exception e) {
                    Log.e("PostCreate", "Error compressing image", e);
                    // Any failure while decoding, compressing or writing leaves imageFile null.
                    imageFile = null;
                }
            }
        }
    }
    
    /**
     * Returns the bitmap turned to match the EXIF orientation tag read from the image URI. If the
     * tag cannot be read or needs no turn, the input bitmap is returned unchanged; otherwise a new
     * rotated bitmap is returned and the input is recycled.
     */
    public final Bitmap rotateIfNeeded(Uri imageUri, Bitmap bitmap) {
        try {
            InputStream inputStream = getContentResolver().openInputStream(imageUri);
            if (inputStream == null) return bitmap;
            
            ExifInterface exif = new ExifInterface(inputStream);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            inputStream.close();
            
            int rotationDegrees = 0;
            // Only the 90, 180 and 270 degree tags rotate; every other value, including normal,
            // leaves the angle at 0.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotationDegrees = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotationDegrees = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotationDegrees = 270;
                    break;
            }
            
            if (rotationDegrees != 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(rotationDegrees);
                Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                // createBitmap can hand back the same bitmap, which must not be recycled, so the
                // input is recycled only when a different one was made.
                if (rotatedBitmap != bitmap) {
                    bitmap.recycle();
                    return rotatedBitmap;
                }
            }
        } catch (Exception e) {
            // On any error the bitmap passed in is returned unchanged.
            Log.e("PostCreate", "Error rotating image", e);
        }
        return bitmap;
    }
}
