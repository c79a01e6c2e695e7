package app.transport.storage;

import android.content.Context;

public final class ContextPackageNameFactory implements e7.b_2<String> {
    private final tg.a_2<Context> contextProvider;

    public ContextPackageNameFactory(tg.a_2<Context> contextProvider) {
        this.contextProvider = contextProvider;
    }

    public static ContextPackageNameFactory create(tg.a_2<Context> contextProvider) {
        return new ContextPackageNameFactory(contextProvider);
    }

    public static String providePackageName(Context context) {
        return e7.d_2.d(StorageModule.packageName(context));
    }

    /**
     * Takes the Context from the provider on every call, so the name is computed again each time
     * rather than stored.
     */
    @Override
    public String get() {
        return providePackageName(this.contextProvider.get());
    }
}
