/*
 * Checks, using only peeks, whether the input holds a fixed 4-byte tag within its first 1024
 * bytes, followed by an element whose children exactly fill its declared size. position counts
 * bytes peeked since the start and is advanced by both sniff and readElementSize.
 */
package ebml.parser;

import java.io.IOException;

import androidx.media3.common.util.ParsableByteArray;

import androidx.media3.extractor.ExtractorInput;

final class EbmlProbe {
    private final ParsableByteArray scratch = new ParsableByteArray(8);
    private int position;

    public EbmlProbe() {
    }

    /**
     * Decodes a 1-8 byte length: leading zero bits of the first byte give the extra byte count,
     * the marker bit is cleared and the following bytes are appended big-endian, e.g. 0x40 0x02
     * gives 2; a zero first byte gives Long.MIN_VALUE.
     */
    private long readElementSize(ExtractorInput reader) throws IOException {
        reader.peekFully(this.scratch.getData(), 0, 1);
        int mask = this.scratch.getData()[0] & 255;
        if (mask == 0) {
            return Long.MIN_VALUE;
        }
        int size = 128;
        int mask2 = 0;
        while ((mask & size) == 0) {
            size >>= 1;
            mask2++;
        }
        long size2 = mask & (size ^ -1);
        reader.peekFully(this.scratch.getData(), 1, mask2);
        int i = 0;
        while (i < mask2) {
            size2 = (this.scratch.getData()[i + 1] & 255) + (size2 << 8);
            i++;
        }
        this.position += mask2 + 1;
        return size2;
    }

    public boolean sniff(ExtractorInput reader) throws IOException {
        long length = reader.getLength();
        long bytesToSearch = 1024;
        if (length != -1 && length <= 1024) {
            bytesToSearch = length;
        }
        int bytesToSearch2 = (int) bytesToSearch;
        reader.peekFully(this.scratch.getData(), 0, 4);
        long tag = this.scratch.readUnsignedInt();
        this.position = 4;
        while (tag != 440786851) {
            int i = this.position + 1;
            this.position = i;
            if (i == bytesToSearch2) {
                return false;
            }
            reader.peekFully(this.scratch.getData(), 0, 1);
            // Slides the 4-byte window by one byte, keeping 32 bits.
            tag = (tag << 8) & 0xFFFFFF00L;
            tag |= this.scratch.getData()[0] & 255;
        }
        long size = readElementSize(reader);
        long elementEnd = ((long) this.position) + size;
        if (size == Long.MIN_VALUE || (length != -1 && elementEnd >= length)) {
            return false;
        }
        int current;
        // Each child's id has the same length-prefixed shape, so it is skipped by reading it as a
        // size; the real size follows and its content is skipped by peeking past it.
        while (true) {
            current = this.position;
            if (((long) current) >= elementEnd) {
                break;
            } else if (readElementSize(reader) == Long.MIN_VALUE) {
                return false;
            } else {
                long size2 = readElementSize(reader);
                if (size2 < 0 || size2 > 2147483647L) {
                    return false;
                }
                if (size2 != 0) {
                    reader.advancePeekPosition((int) size2);
                    this.position += (int) size2;
                }
            }
        }
        // Only an exact fit returns true; a child overrunning the header's end returns false.
        if (((long) current) == elementEnd) {
            return true;
        }
        return false;
    }
}
