/*
 * Pairs an int kind with an untyped payload; subscribers must cast obj according to type.
 */
package androidx.base;

/** An event on the bus from the local web server: type the kind (2 = search), obj its data (the title). */
public class ServerEvent {
    public final int type;
    public final Object obj;

    public ServerEvent(int type, Object obj) {
        this.type = type;
        this.obj = obj;
    }
}
