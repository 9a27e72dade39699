package androidx.base;

import java.util.LinkedHashMap;

/** A request's headers, handed to ApiRequest.headers. */
public class HttpHeaders extends LinkedHashMap<String, String> {
}
