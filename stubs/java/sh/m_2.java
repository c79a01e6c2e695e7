// Stand-in for an obfuscated cancellable continuation (sh.m_2): wraps the caller's continuation.
// v gives the result when it came before, else the suspension marker, and then the result is
// handed to the wrapped continuation when it comes. It can be resumed only once.
package sh;

import ug.n_2;
import yg.d_2;
import zg.b_2;

public class m_2<T> implements l_2<T> {
    private static final Object UNDECIDED = new Object();

    private final d_2<? super T> delegate;
    private Object result = UNDECIDED;
    private boolean suspended;

    /** resumeMode is kept by the real type for its dispatcher; there is none here. */
    public m_2(d_2<? super T> delegate, int resumeMode) {
        this.delegate = delegate;
    }

    /** Would tie the continuation to its parent job's cancellation; there is no job here. */
    public void y() {
    }

    @Override
    public void j(Object result) {
        if (!tryResume(result)) {
            throw new IllegalStateException("Already resumed");
        }
    }

    @Override
    public boolean tryResume(Object value) {
        boolean hand;
        synchronized (this) {
            if (result != UNDECIDED) {
                return false;
            }
            result = value;
            hand = suspended;
        }
        if (hand) {
            delegate.j(value);
        }
        return true;
    }

    public Object v() {
        Object r;
        synchronized (this) {
            if (result == UNDECIDED) {
                suspended = true;
                return b_2.c();
            }
            r = result;
        }
        if (r instanceof n_2.Failure) {
            throw m_2.<RuntimeException>rethrow(((n_2.Failure) r).exception);
        }
        return r;
    }

    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException rethrow(Throwable t) throws E {
        throw (E) t;
    }
}
