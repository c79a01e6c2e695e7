// Stand-in for the Flutter engine's plugin type: a plugin is told when it is attached to an engine
// and when it is detached, each time with the binding to that engine.
package io.flutter.embedding.engine.plugins;

public interface FlutterPlugin {
    void onAttachedToEngine(FlutterPluginBinding binding);

    void onDetachedFromEngine(FlutterPluginBinding binding);

    /** What an engine hands a plugin; nothing here reads from it. */
    interface FlutterPluginBinding {
    }
}
