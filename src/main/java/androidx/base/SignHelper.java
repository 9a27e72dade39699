/*
 * Joins prefix and value, so sign("token=", "abc") signs "token=abc".
 */
package androidx.base;

/** The sign of one param: prefix and value, as ApiUtils.sign signs a query. */
public class SignHelper {
    public static String sign(String prefix, String value) {
        return ApiUtils.sign(prefix + value);
    }
}
