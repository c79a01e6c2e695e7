/*
 * Dagger factory that produces a package name string from a Context, delegating to
 * StorageModule.packageName. checkNotNullFromProvides throws if the module returns null.
 */
package app.transport.storage;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ContextPackageNameFactory implements Factory<String> {
    private final Provider<Context> contextProvider;

    public ContextPackageNameFactory(Provider<Context> contextProvider) {
        this.contextProvider = contextProvider;
    }

    public static ContextPackageNameFactory create(Provider<Context> contextProvider) {
        return new ContextPackageNameFactory(contextProvider);
    }

    public static String providePackageName(Context context) {
        return Preconditions.checkNotNullFromProvides(StorageModule.packageName(context));
    }

    @Override
    public String get() {
        // A fresh Context is taken from the provider on every get, so nothing is cached here.
        return providePackageName(this.contextProvider.get());
    }
}
