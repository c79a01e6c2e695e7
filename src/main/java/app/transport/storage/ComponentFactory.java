package app.transport.storage;

/**
 * Singleton held in a holder class; get() goes to StorageModule.component() on every call.
 */
public final class ComponentFactory implements e7.b_2<Component> {
    public static ComponentFactory getInstance() {
        return ComponentFactory.InstanceHolder.INSTANCE;
    }

    public static Component create() {
        return e7.d_2.d(StorageModule.component());
    }

    @Override
    public Component get() {
        return create();
    }

    private static final class InstanceHolder {
        private static final ComponentFactory INSTANCE = new ComponentFactory();
    }
}
