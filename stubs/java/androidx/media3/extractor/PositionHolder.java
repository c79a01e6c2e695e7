// Stand-in for androidx.media3's PositionHolder: where an extractor would ask its caller to seek
// to; only passed along here.
package androidx.media3.extractor;

public final class PositionHolder {
}
