/*
 * A single shared instance is returned by b(), and d() has an empty body.
 */
package androidx.base;

/** Called by the ledger on each resume; that one call tells no job for it, so it does nothing. */
public class ax {
    private static final ax a = new ax();

    public static ax b() {
        return a;
    }

    public void d() {
    }
}
