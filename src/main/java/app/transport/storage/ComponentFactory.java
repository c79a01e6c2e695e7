/*
 * Dagger factory for the storage Component, handed out as one lazily created instance. get
 * delegates to create, which calls StorageModule.component() anew each time.
 */
package app.transport.storage;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ComponentFactory implements Factory<Component> {
    public static ComponentFactory getInstance() {
        return ComponentFactory.InstanceHolder.INSTANCE;
    }

    public static Component create() {
        return Preconditions.checkNotNullFromProvides(StorageModule.component());
    }

    @Override
    public Component get() {
        return create();
    }

    /**
     * The holder class is initialised on the first getInstance call, and the JVM guarantees that
     * this lazy creation of the instance is thread-safe.
     */
    private static final class InstanceHolder {
        private static final ComponentFactory INSTANCE = new ComponentFactory();
    }
}
