// Stand-in for androidx.media3's Extractor: reads a container from an ExtractorInput into an
// ExtractorOutput.
package androidx.media3.extractor;

import java.io.IOException;

public interface Extractor {

    /** read returns this while there is more to read. */
    int RESULT_CONTINUE = 0;
    /** read returns this once the input is done. */
    int RESULT_END_OF_INPUT = -1;

    /** True when the input looks like this extractor's format. */
    boolean sniff(ExtractorInput input) throws IOException;

    void init(ExtractorOutput output);

    int read(ExtractorInput input, PositionHolder seekPosition) throws IOException;

    void seek(long position, long timeUs);

    void release();
}
