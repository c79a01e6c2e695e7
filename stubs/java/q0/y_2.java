// Stand-in for an outside library's obfuscated parser exception (q0.y_2): malformed input.
package q0;

import java.io.IOException;

public class y_2 extends IOException {
}
