/*
 * Appends value to sb, which is changed in place, and shows the result.
 */
package androidx.base;

import android.widget.TextView;

public class IntTextSetter {
    public static void setText(StringBuilder sb, int value, TextView textView) {
        textView.setText(sb.append(value).toString());
    }
}
