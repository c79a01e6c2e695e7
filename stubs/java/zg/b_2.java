// Stand-in for obfuscated coroutine intrinsics (zg.b_2): b gives the continuation to resume
// (there is no dispatcher here, so the continuation itself); c is the marker a suspending call
// returns when it has not finished yet.
package zg;

import yg.d_2;

public final class b_2 {
    private static final Object SUSPENDED = new Object() {
        @Override
        public String toString() {
            return "SUSPENDED";
        }
    };

    private b_2() {
    }

    public static <T> d_2<T> b(d_2<T> continuation) {
        return continuation;
    }

    public static Object c() {
        return SUSPENDED;
    }
}
