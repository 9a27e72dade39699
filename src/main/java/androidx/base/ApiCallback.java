/*
 * Base callback type for ApiRequest; T is what convertResponse produces and what both success and
 * error responses carry.
 */
package androidx.base;

import okhttp3.Response;

/** A request callback: convertResponse converts the reply off the main thread, onSuccess and onError run on it. */
public abstract class ApiCallback<T> {
    public abstract void onSuccess(ApiResponse<T> response);

    public abstract void onError(ApiResponse<T> response);

    public abstract T convertResponse(Response response) throws Throwable;
}
