/*
 * Appends count to sb, changing it, and sets sb itself as the text.
 */
package androidx.base;

import android.widget.TextView;

public class LabelText {
    public static void appendCount(StringBuilder sb, int count, TextView textView) {
        textView.setText(sb.append(count));
    }
}
