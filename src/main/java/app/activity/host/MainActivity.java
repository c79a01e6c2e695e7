/*
 * Flutter host activity that exposes the current instance statically, forwards activity and
 * permission results to an ActivityDelegate, and creates the method, event and device channel
 * handlers on the engine's Dart executor. The static instance is null before the first onCreate
 * and after the current activity is destroyed.
 */
package app.activity.host;

import android.content.Intent;
import android.os.Bundle;

import app.permissions.ActivityDelegate;
import app.plugins.DeviceChannelHandler;
import eventchannel.EventChannelPlugin;
import methodchannel.MethodChannelPlugin;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;

public class MainActivity extends FlutterActivity {

    /**
     * Latest created activity; getInstance may return null, so callers must check.
     */
    private static MainActivity instance;

    public static MainActivity getInstance() {
        return instance;
    }

    private final ActivityDelegate delegate = new ActivityDelegate(this);

    public ActivityDelegate getDelegate() {
        return delegate;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The delegate sees results only after FlutterActivity has processed them.
        delegate.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so code run during the superclass setup can already reach this
        // instance.
        instance = this;
        super.onCreate(savedInstanceState);
        delegate.onCreate();
    }

    @Override
    protected void onDestroy() {
        // Cleared after super.onDestroy, so the instance stays reachable during teardown, and only
        // while no newer instance has replaced it.
        super.onDestroy();
        if (instance == this) {
            instance = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Same order as activity results: superclass first, then the delegate.
        delegate.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);

        // the channel handlers register themselves on construction
        new MethodChannelPlugin(flutterEngine.getDartExecutor());
        new EventChannelPlugin(flutterEngine.getDartExecutor());
        new DeviceChannelHandler(flutterEngine.getDartExecutor());
    }

    @Override
    public void cleanUpFlutterEngine(FlutterEngine flutterEngine) {
        super.cleanUpFlutterEngine(flutterEngine);
    }
}
