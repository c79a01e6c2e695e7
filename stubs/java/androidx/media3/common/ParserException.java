// Stand-in for androidx.media3's ParserException: malformed input.
package androidx.media3.common;

import java.io.IOException;

public class ParserException extends IOException {
}
