// Stand-in for an obfuscated cancellable continuation type (sh.l_2). a_2.a cancels it: it is
// resumed with a CancellationException (or the given cause) unless it was resumed already.
package sh;

import java.util.concurrent.CancellationException;

import ug.n_2;
import yg.d_2;

public interface l_2<T> extends d_2<T> {
    /** Resumes with the failure unless already resumed; false when it was. */
    boolean tryResume(Object result);

    final class a_2 {
        private a_2() {
        }

        /** Bit 1 of mask means cause was left out. */
        public static boolean a(l_2<?> continuation, Throwable cause, int mask, Object unused) {
            if ((mask & 1) != 0 || cause == null) {
                cause = new CancellationException("Continuation " + continuation + " was cancelled normally");
            }
            return continuation.tryResume(n_2.a(cause));
        }
    }
}
