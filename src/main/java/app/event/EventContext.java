package app.event;

/**
 * Context in which an event was raised.
 */
public interface EventContext {
}
