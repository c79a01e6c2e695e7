package app.transport.storage;

/**
 * Singleton held in a holder class, created on the first call to getInstance().
 */
public final class PackageNameFactory implements e7.b_2<String> {
    public static PackageNameFactory getInstance() {
        return PackageNameFactory.InstanceHolder.INSTANCE;
    }

    public static String getPackageName() {
        // Nothing is cached here; every call goes to StorageModule.defaultPackageName().
        return e7.d_2.d(StorageModule.defaultPackageName());
    }

    @Override
    public String get() {
        return getPackageName();
    }

    private static final class InstanceHolder {
        private static final PackageNameFactory INSTANCE = new PackageNameFactory();
    }
}
