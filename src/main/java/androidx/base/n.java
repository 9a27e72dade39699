package androidx.base;

import okhttp3.Response;

/** A request callback: e converts the reply off the main thread, a (success) and b (error) run on it. */
public abstract class n<T> {
    public abstract void a(yv0<T> response);

    public abstract void b(yv0<T> response);

    public abstract T e(Response response) throws Throwable;
}
