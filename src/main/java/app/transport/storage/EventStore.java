/*
 * Closeable store of events grouped by TransportContext. Events are persisted per context,
 * returned as PersistedEventBase objects, and those objects are then passed back for deletion or
 * for marking as failed. A next call time is kept per context, and a pending check is made per
 * context. cleanUp returns an int count.
 */
package app.transport.storage;

import com.google.android.datatransport.runtime.EventInternal;
import com.google.android.datatransport.runtime.TransportContext;

import java.io.Closeable;

public interface EventStore extends Closeable {
    Iterable<TransportContext> getAllTransportContexts();

    long getNextCallTime(TransportContext transportContext);

    void setNextCallTime(TransportContext transportContext, long nextCallTime);

    PersistedEventBase persist(TransportContext transportContext, EventInternal event);

    Iterable<PersistedEventBase> loadEvents(TransportContext transportContext);

    void deleteEvents(Iterable<PersistedEventBase> events);

    int cleanUp();

    void markEventsFailed(Iterable<PersistedEventBase> events);

    boolean hasPendingEvents(TransportContext transportContext);
}
