package app.exam.session;

/**
 * Told once when a module has done its part of a periodic event.
 */
public interface ReadListener {
    void onComplete();
}
