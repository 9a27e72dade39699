package androidx.base;

import android.widget.TextView;

public class TextSetter {
    public static void setText(StringBuilder sb, String value, TextView textView) {
        textView.setText(sb.append(value).toString());
    }
}
