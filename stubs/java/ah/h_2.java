// Stand-in for an obfuscated debug probe (ah.h_2): c is told that a coroutine suspended. No
// debugger is attached here, so it records nothing.
package ah;

import yg.d_2;

public final class h_2 {
    private h_2() {
    }

    public static void c(d_2<?> continuation) {
    }
}
