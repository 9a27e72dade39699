/*
 * Carries an int type for EventBus subscribers to switch on, and it cannot change once posted.
 */
package androidx.base;

/** An EventBus event: type == 1 when the favourites changed. */
public class RefreshEvent {
    public final int type;

    public RefreshEvent(int type) {
        this.type = type;
    }
}
