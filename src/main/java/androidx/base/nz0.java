package androidx.base;

/** An event on the bus from the local web server: a the kind (2 = search), b its data (the title). */
public class nz0 {
    public final int a;
    public final Object b;

    public nz0(int type, Object obj) {
        a = type;
        b = obj;
    }
}
