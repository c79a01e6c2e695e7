/*
 * Flutter plugin whose attach and detach callbacks do nothing, so registering it adds no channels
 * or state.
 */
package app.activity.host;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

public class EmptyFlutterPlugin implements FlutterPlugin {

    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {}

    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {}
}
