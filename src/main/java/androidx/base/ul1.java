package androidx.base;

import java.util.Collections;
import java.util.List;

/** Adds the given words to a list. */
public class ul1 {
    public static void a(List<String> list, String... words) {
        Collections.addAll(list, words);
    }
}
