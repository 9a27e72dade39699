package androidx.base;

import android.widget.TextView;

public class TextBuilderHelper {
    public static StringBuilder setTextAndCreateBuilder(TextView textView, String text) {
        textView.setText(text);
        return new StringBuilder();
    }
}
