package androidx.base;

import android.widget.TextView;

public class SuffixTextSetter {
    public static void setText(StringBuilder sb, int value, String suffix, TextView textView) {
        textView.setText(sb.append(value).append(suffix).toString());
    }
}
