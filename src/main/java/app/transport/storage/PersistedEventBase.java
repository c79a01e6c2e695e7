package app.transport.storage;

import com.google.android.datatransport.runtime.EventInternal;
import com.google.android.datatransport.runtime.TransportContext;

/**
 * An event as stored: its row id, the transport context it was sent under, and the event.
 */
public abstract class PersistedEventBase {
    public abstract long getId();

    public abstract TransportContext getTransportContext();

    public abstract EventInternal getEvent();
}
