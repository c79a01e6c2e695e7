package app.transport.storage;

import android.content.Context;

/**
 * Provides the storage's parts; the factories ask it on every call.
 */
public final class StorageModule {
    private StorageModule() {
    }

    static Component component() {
        return new Component();
    }

    static String packageName(Context context) {
        return context.getPackageName();
    }

    /** The app's own package, as the manifest names it. */
    static String defaultPackageName() {
        String r = com.sollavia.appexam.R.class.getName();
        return r.substring(0, r.lastIndexOf('.'));
    }
}
