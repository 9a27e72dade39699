package androidx.base;

import okhttp3.Response;

/** A callback whose reply is the body text. */
public abstract class t41 extends n<String> {
    @Override
    public String e(Response response) throws Throwable {
        return response.body() != null ? response.body().string() : "";
    }
}
