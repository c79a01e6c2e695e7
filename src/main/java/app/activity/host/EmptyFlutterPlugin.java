package app.activity.host;

import plugin.EnginePlugin;

/**
 * Plugin whose attach and detach callbacks do nothing, so it can be bound any number of times.
 */
public class EmptyFlutterPlugin implements EnginePlugin {

    @Override
    public void onAttachedToEngine(EnginePlugin.Binding binding) {}

    @Override
    public void onDetachedFromEngine(EnginePlugin.Binding binding) {}
}
