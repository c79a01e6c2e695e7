package app.transport.storage;

import c7.p_2;

/**
 * An event as stored: its row id, the transport context it was sent under, and the event.
 */
public abstract class PersistedEventBase {
    public abstract long getId();

    public abstract p_2 getTransportContext();

    public abstract c7.i_2 getEvent();
}
