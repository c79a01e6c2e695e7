// Stand-in for an obfuscated result helper (ug.n_2): a makes the failed result that carries an
// exception.
package ug;

public final class n_2 {
    private n_2() {
    }

    public static Object a(Throwable exception) {
        return new Failure(exception);
    }

    public static final class Failure {
        public final Throwable exception;

        Failure(Throwable exception) {
            this.exception = exception;
        }

        @Override
        public String toString() {
            return "Failure(" + exception + ")";
        }
    }
}
