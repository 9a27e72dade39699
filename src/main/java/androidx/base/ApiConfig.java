/*
 * Mutable global server settings that ApiUtils.buildUrl reads each time it builds a URL.
 */
package androidx.base;

/** The server's address: a the app id, b the base URL (set from the "api_url" setting at start). */
public class ApiConfig {
    public static final String DEFAULT_URL = "http://127.0.0.1:8765";
    public static String appId = "10001";
    public static String baseUrl = DEFAULT_URL;
}
