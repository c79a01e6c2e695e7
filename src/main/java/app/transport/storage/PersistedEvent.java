/*
 * Immutable event that has been stored, pairing its numeric id with its transport context and
 * event. Both the context and the event are required to be non-null. Equality and hashing cover
 * all three fields.
 */
package app.transport.storage;

import com.google.android.datatransport.runtime.EventInternal;
import com.google.android.datatransport.runtime.TransportContext;

final class PersistedEvent extends PersistedEventBase {
    private final long id;
    private final TransportContext transportContext;
    private final EventInternal event;

    PersistedEvent(long id, TransportContext transportContext, EventInternal event) {
        this.id = id;
        // The null checks happen in the constructor, so equals, hashCode and toString can
        // dereference both fields without guards.
        if (transportContext == null) {
            throw new NullPointerException("Null transportContext");
        } else {
            this.transportContext = transportContext;
            if (event == null) {
                throw new NullPointerException("Null event");
            } else {
                this.event = event;
            }
        }
    }

    @Override
    public EventInternal getEvent() {
        return this.event;
    }

    @Override
    public long getId() {
        return this.id;
    }

    @Override
    public TransportContext getTransportContext() {
        return this.transportContext;
    }

    @Override
    public String toString() {
        return "PersistedEvent{id=" + this.id + ", transportContext=" + this.transportContext + ", event=" + this.event + "}";
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        // It compares against any PersistedEventBase through its getters, not only this class, so
        // other implementations with the same id, context and event count as equal.
        if (other instanceof PersistedEventBase) {
            PersistedEventBase otherEvent = (PersistedEventBase) other;
            return this.id == otherEvent.getId()
                    && this.transportContext.equals(otherEvent.getTransportContext())
                    && this.event.equals(otherEvent.getEvent());
        }
        return false;
    }

    @Override
    public int hashCode() {
        long id = this.id;
        // The long id is folded to an int by XORing its high 32 bits into the low 32 bits. That
        // value is then combined in turn with the context hash and the event hash, and before each
        // step it is XORed with and multiplied by the same constant.
        return (((int) (id ^ id >>> 32) ^ 1000003) * 1000003 ^ this.transportContext.hashCode()) * 1000003 ^ this.event.hashCode();
    }
}
