package app.common;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * A set of listeners that activates when the first listener is added and deactivates when the
 * last one is removed. Listeners may be added, removed and dispatched to from any thread.
 */
public class RefCountedSource<T> {
    private final ArrayList<T> listeners = new ArrayList<>();

    protected void onActivate() {
    }

    protected void onDeactivate() {
    }

    /**
     * Called for every listener added, after onActivate for the first one.
     */
    protected void onAdded(T listener) {
    }

    public void addListener(T listener) {
        boolean first;
        synchronized (listeners) {
            if (listeners.contains(listener)) {
                return;
            }
            listeners.add(listener);
            first = listeners.size() == 1;
        }
        if (first) {
            onActivate();
        }
        onAdded(listener);
    }

    public void removeListener(T listener) {
        boolean last;
        synchronized (listeners) {
            if (!listeners.remove(listener)) {
                return;
            }
            last = listeners.isEmpty();
        }
        if (last) {
            onDeactivate();
        }
    }

    /**
     * A copy of the current listeners, so they may change while it is walked.
     */
    public List<T> items() {
        synchronized (listeners) {
            return new ArrayList<>(listeners);
        }
    }

    public void dispatch(Consumer<T> action) {
        for (T listener : items()) {
            action.accept(listener);
        }
    }

    /**
     * Dispatches to the listeners that are instances of the type only.
     */
    public <S> void dispatch(Class<S> type, Consumer<? super S> action) {
        for (T listener : items()) {
            if (type.isInstance(listener)) {
                action.accept(type.cast(listener));
            }
        }
    }
}
