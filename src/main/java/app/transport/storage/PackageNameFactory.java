/*
 * Dagger factory with one lazy instance that returns StorageModule's default package name. It gets
 * the name again on each get, and it fails if the module returns null.
 */
package app.transport.storage;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class PackageNameFactory implements Factory<String> {
    public static PackageNameFactory getInstance() {
        return PackageNameFactory.InstanceHolder.INSTANCE;
    }

    public static String getPackageName() {
        return Preconditions.checkNotNullFromProvides(StorageModule.defaultPackageName());
    }

    @Override
    public String get() {
        return getPackageName();
    }

    private static final class InstanceHolder {
        private static final PackageNameFactory INSTANCE = new PackageNameFactory();
    }
}
