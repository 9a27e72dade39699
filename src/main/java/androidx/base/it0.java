package androidx.base;

/** An EventBus event: a == 1 when the favourites changed. */
public class it0 {
    public final int a;

    public it0(int a) {
        this.a = a;
    }
}
