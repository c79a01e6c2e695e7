// Stand-in for Flutter's activity (name as the app calls it): on create it makes an engine and hands it to the
// configure hook s, on destroy to the clean-up hook z.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.a_2;

public class d_2 extends Activity {
    private a_2 engine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        engine = new a_2();
        s(engine);
    }

    @Override
    protected void onDestroy() {
        z(engine);
        super.onDestroy();
    }

    /** The engine this activity made; its messenger is where the Dart side is played. */
    public a_2 getFlutterEngine() {
        return engine;
    }

    public void s(a_2 flutterEngine) {
    }

    public void z(a_2 flutterEngine) {
    }
}
