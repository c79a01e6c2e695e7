package app.transport.storage;

/**
 * The storage part that StorageModule provides; each call to StorageModule.component() makes a new one.
 */
public final class Component {
}
