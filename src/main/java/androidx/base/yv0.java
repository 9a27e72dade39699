package androidx.base;

/** A request's result: the converted body a, or the failure c. */
public class yv0<T> {
    public T a;
    public Throwable c;

    public T b() {
        return a;
    }
}
