/*
 * Filled by ApiRequest.execute; a null exception means success.
 */
package androidx.base;

/** A request's result: the converted body, or the failure. */
public class ApiResponse<T> {
    public T body;
    public Throwable exception;

    public T body() {
        return body;
    }
}
