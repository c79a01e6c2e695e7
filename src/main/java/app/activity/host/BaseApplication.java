/*
 * Application base class that installs the process-wide runtime factory and BLE connector factory,
 * then starts a lifecycle helper bound to the subclass's activity class.
 */
package app.activity.host;

import android.app.Application;

import app.ble.BleConnector;
import app.ble.MainScheduler;

import app.runtime.factory.BleBaseConfig;

import lifecycle.AppLifecycleHelper;

import app.runtime.Runtime;
import app.runtime.RuntimeHandle;
import app.runtime.RuntimeRegistry;

import app.log.Logger;

public abstract class BaseApplication extends Application {

    /**
     * Built during construction, so getActivityClass runs before any subclass constructor body and
     * must not rely on subclass fields.
     */
    private final AppLifecycleHelper helper = new AppLifecycleHelper(this, getActivityClass());

    public abstract Class<? extends MainActivity> getActivityClass();

    @Override
    public void onCreate() {
        RuntimeRegistry.setInstance(new RuntimeRegistry() {

            @Override
            public Runtime createRuntime() {
                return new MainScheduler();
            }
        });

        BleBaseConfig.setInstance(new BleBaseConfig() {
            @Override
            public RuntimeHandle createConnector(Logger logger) {
                return new BleConnector(BaseApplication.this, logger);
            }
        });

        // Both factories are registered before super.onCreate and helper.start, so they are in
        // place when the helper starts.
        super.onCreate();
        helper.start();
    }
}
