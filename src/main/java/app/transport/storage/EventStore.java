package app.transport.storage;

import c7.p_2;

import java.io.Closeable;

/**
 * Stored events grouped by transport context. It is Closeable, so holders must close it.
 */
public interface EventStore extends Closeable {
    Iterable<p_2> getAllTransportContexts();

    long getNextCallTime(p_2 transportContext);

    void setNextCallTime(p_2 transportContext, long nextCallTime);

    PersistedEventBase persist(p_2 transportContext, c7.i_2 event);

    Iterable<PersistedEventBase> loadEvents(p_2 transportContext);

    void deleteEvents(Iterable<PersistedEventBase> events);

    int cleanUp();

    void markEventsFailed(Iterable<PersistedEventBase> events);

    boolean hasPendingEvents(p_2 transportContext);
}
