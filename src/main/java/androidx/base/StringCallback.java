package androidx.base;

import okhttp3.Response;

/** A callback whose reply is the body text. */
public abstract class StringCallback extends ApiCallback<String> {
    @Override
    public String convertResponse(Response response) throws Throwable {
        return response.body() != null ? response.body().string() : "";
    }
}
