// Stand-in for obfuscated preconditions (e7.d_2): d gives back a provided value, refusing null.
package e7;

public final class d_2 {
    private d_2() {
    }

    public static <T> T d(T value) {
        if (value == null) {
            throw new NullPointerException("A provider gave null");
        }
        return value;
    }
}
