package androidx.base;

import android.widget.EditText;

public class EditTextHelper {
    public static String getText(EditText editText) {
        return editText.getText().toString().trim();
    }
}
