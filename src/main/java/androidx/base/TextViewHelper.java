package androidx.base;

import android.widget.TextView;

public class TextViewHelper {
    public static void setConcatenatedText(String prefix, String value, TextView textView) {
        textView.setText(prefix + value);
    }
}
