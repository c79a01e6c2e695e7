/*
 * Checks EBML header detection and variable-length integer decoding, each case run on an in-memory
 * ExtractorInput built from int literals. The sniff cases pass a header id, a one-byte header size
 * and a child element, then vary the bytes around them. The varint cases reuse one VarintReader
 * and read back both the decoded value and the length it recorded.
 */
package ebml.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import androidx.media3.extractor.ExtractorInput;

public class EbmlTest {

    /**
     * Casts each int down to a byte, so literals can be written unsigned; 0xDF, for example, is
     * stored as the negative byte -33.
     */
    private static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            out[i] = (byte) values[i];
        }
        return out;
    }

    /**
     * Builds a new probe and a new input for every call, so no position or state carries from one
     * case to the next.
     */
    private static boolean sniff(int... values) throws Exception {
        return new EbmlProbe().sniff(new ExtractorInput(bytes(values)));
    }

    @Test
    public void sniffFindsTheEbmlHeader() throws Exception {
        // Header of 4 bytes holding one child (id 0x4286, size 1), then a segment id.
        assertTrue(sniff(0x1A, 0x45, 0xDF, 0xA3, 0x84, 0x42, 0x86, 0x81, 0x01, 0x18, 0x53, 0x80, 0x67));
        // The same header after two leading bytes is still expected to be found.
        assertTrue(sniff(0x12, 0x34, 0x1A, 0x45, 0xDF, 0xA3, 0x84, 0x42, 0x86, 0x81, 0x01, 0x18, 0x53));
        // The same body behind a non-EBML four-byte id must be rejected.
        assertFalse(sniff('R', 'I', 'F', 'F', 0x84, 0x42, 0x86, 0x81, 0x01, 0x18, 0x53, 0x80, 0x67));
        // A child overrunning the header's size, and a header reaching the end of the input.
        assertFalse(sniff(0x1A, 0x45, 0xDF, 0xA3, 0x84, 0x42, 0x86, 0x82, 0x01, 0x02, 0x18, 0x53, 0x80));
        assertFalse(sniff(0x1A, 0x45, 0xDF, 0xA3, 0x84, 0x42, 0x86, 0x81, 0x01));
        // A child claiming 2^32 bytes.
        assertFalse(sniff(0x1A, 0x45, 0xDF, 0xA3, 0x8A, 0x42, 0x86, 0x01, 0, 0, 0x01, 0, 0, 0, 0, 0x18));
    }

    @Test
    public void varintsOfOneToEightBytes() throws Exception {
        // One reader serves every case, and getLength reports the length of the varint it read
        // last.
        VarintReader reader = new VarintReader();
        // The third argument decides whether the length-marker bit is cleared, so 0x81 reads as 1
        // with it and as 0x81 without it.
        assertEquals(1, reader.readVarint(new ExtractorInput(bytes(0x81)), false, true, 8));
        assertEquals(0x81, reader.readVarint(new ExtractorInput(bytes(0x81)), false, false, 8));
        // A first byte of 0x01 has seven leading zero bits, which marks an 8-byte varint.
        byte[] eight = bytes(0x01, 0, 0, 0, 0, 0, 0, 0x05);
        assertEquals(5, reader.readVarint(new ExtractorInput(eight), false, true, 8));
        assertEquals(8, reader.getLength());
        assertEquals(0x0100000000000005L, reader.readVarint(new ExtractorInput(eight), false, false, 8));
        // With the second argument true, an empty input returns -1 instead of failing.
        assertEquals(-1, reader.readVarint(new ExtractorInput(new byte[0]), true, true, 8));
        ExtractorInput input = new ExtractorInput(bytes(0x40, 0x7F));
        // 0x40 marks a 2-byte varint, which exceeds the maximum of 1 and yields -2; the length is
        // still recorded as 2.
        assertEquals(-2, reader.readVarint(input, false, true, 1));
        assertEquals(2, reader.getLength());
        // A zero first byte carries no marker bit within 8 bytes, so the read throws.
        assertThrows(IllegalStateException.class,
                () -> reader.readVarint(new ExtractorInput(bytes(0)), false, true, 8));
    }
}
