/*
 * Encodes text with ZXing's QR writer, using UTF-8 and the given quiet-zone margin. It then copies
 * the bit matrix into an ARGB bitmap of exactly width by height pixels.
 */
package androidx.base;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.HashMap;
import java.util.Map;

/** QR codes: encode(text, width, height[, margin]) draws text as a black-on-white QR code, null on failure. */
public class QrCodeEncoder {
    public static Bitmap encode(String text, int width, int height) {
        return encode(text, width, height, 4);
    }

    public static Bitmap encode(String text, int width, int height, int margin) {
        Map<EncodeHintType, Object> hints = new HashMap<>();
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.MARGIN, margin);
        try {
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height, hints);
            // Pixels are stored row by row: with width 200, the module at x 3, y 2 goes to index 2
            // * 200 + 3 = 403. Set bits become black and clear bits white.
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
            return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        } catch (WriterException | IllegalArgumentException e) {
            return null;
        }
    }
}
