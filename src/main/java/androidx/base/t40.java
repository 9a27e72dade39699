package androidx.base;

import java.util.LinkedHashMap;

/** A request's headers, handed to up0.headers. */
public class t40 extends LinkedHashMap<String, String> {
}
