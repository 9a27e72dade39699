/*
 * Appends a value to the given builder and shows the combined text on a TextView.
 */
package androidx.base;

import android.widget.TextView;

public class PointsTextHelper {
    public static void setText(StringBuilder sb, Object value, TextView textView) {
        // The caller's builder is changed in place, so the value stays in it after the call.
        textView.setText(sb.append(value).toString());
    }
}
