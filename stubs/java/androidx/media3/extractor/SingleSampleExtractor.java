// Stand-in for androidx.media3's SingleSampleExtractor: a file that starts with a given signature
// is output whole, as one key-frame sample of a given type.
package androidx.media3.extractor;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;

public final class SingleSampleExtractor implements Extractor {
    private final int fileSignature;
    private final int fileSignatureLength;
    private final String sampleMimeType;
    private final ByteArrayOutputStream sample = new ByteArrayOutputStream();
    private ExtractorOutput output;
    private boolean done;

    /** fileSignature holds the first fileSignatureLength bytes big-endian, e.g. 0x8950 for 2. */
    public SingleSampleExtractor(int fileSignature, int fileSignatureLength, String sampleMimeType) {
        this.fileSignature = fileSignature;
        this.fileSignatureLength = fileSignatureLength;
        this.sampleMimeType = sampleMimeType;
    }

    @Override
    public boolean sniff(ExtractorInput input) throws IOException {
        byte[] signature = new byte[fileSignatureLength];
        try {
            input.peekFully(signature, 0, fileSignatureLength);
        } catch (EOFException e) {
            return false;
        }
        int value = 0;
        for (byte b : signature) {
            value = (value << 8) | (b & 0xFF);
        }
        return value == fileSignature;
    }

    @Override
    public void init(ExtractorOutput output) {
        this.output = output;
    }

    /** Reads a piece per call; at the end of the input outputs what was read as one sample. */
    @Override
    public int read(ExtractorInput input, PositionHolder seekPosition) throws IOException {
        if (done) {
            return RESULT_END_OF_INPUT;
        }
        byte[] piece = new byte[4096];
        int count = input.read(piece, 0, piece.length);
        if (count != -1) {
            sample.write(piece, 0, count);
            return RESULT_CONTINUE;
        }
        output.sample(sampleMimeType, 0, 1, sample.toByteArray());
        done = true;
        return RESULT_END_OF_INPUT;
    }

    /** Seeking to position 0 starts the sample over. */
    @Override
    public void seek(long position, long timeUs) {
        if (position == 0) {
            sample.reset();
            done = false;
        }
    }

    @Override
    public void release() {
    }
}
