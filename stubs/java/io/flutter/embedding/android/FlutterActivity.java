// Stand-in for Flutter's activity: on create it makes an engine and hands it to the configure hook
// configureFlutterEngine, on destroy to the clean-up hook cleanUpFlutterEngine.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
    private FlutterEngine engine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        engine = new FlutterEngine();
        configureFlutterEngine(engine);
    }

    @Override
    protected void onDestroy() {
        cleanUpFlutterEngine(engine);
        super.onDestroy();
    }

    /** The engine this activity made; its messenger is where the Dart side is played. */
    public FlutterEngine getFlutterEngine() {
        return engine;
    }

    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    public void cleanUpFlutterEngine(FlutterEngine flutterEngine) {
    }
}
