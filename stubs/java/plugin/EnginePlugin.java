// Stand-in for the Flutter engine's plugin type: a plugin is told when it is attached to an engine
// and when it is detached, each time with the binding to that engine.
package plugin;

public interface EnginePlugin {
    void onAttachedToEngine(Binding binding);

    void onDetachedFromEngine(Binding binding);

    /** What an engine hands a plugin; nothing here reads from it. */
    interface Binding {
    }
}
