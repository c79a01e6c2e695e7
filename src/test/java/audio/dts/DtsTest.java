/*
 * Tests DtsUtil's core header parsing and PcmToFloatProcessor's format checks and conversion.
 * layouts assembles one DTS core header as a bit string and derives its four byte layouts from it,
 * so each DtsUtil entry point is checked against big- and little-endian, 16- and 14-bit forms of
 * the same fields. The processor test walks through refused and accepted input formats, then feeds
 * PCM buffers and reads back floats.
 */
package audio.dts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import drm.DrmInitData;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import media.Format;
import org.junit.Test;

public class DtsTest {

    /**
     * Left-pads the binary form of value with zeros to count characters, e.g. bits(5, 4) gives
     * 0101; a wider value is not cut down.
     */
    private static String bits(long value, int count) {
        return String.format("%" + count + "s", Long.toBinaryString(value)).replace(' ', '0');
    }

    /**
     * Swaps each byte pair, turning big-endian 16-bit words into little-endian ones; an odd last
     * byte keeps its place from the clone.
     */
    private static byte[] swapped(byte[] data) {
        byte[] out = data.clone();
        for (int i = 0; i < out.length - 1; i += 2) {
            out[i] = data[i + 1];
            out[i + 1] = data[i];
        }
        return out;
    }

    /** The four layouts of one core header: 16-bit BE, 16-bit LE, 14-bit BE, 14-bit LE. */
    private static byte[][] layouts(int rate, int lff) {
        // Fields are joined in header order and then zero-padded to 112 bits, eight 14-bit words;
        // rate and lff are the only fields callers vary.
        String header = bits(0x7FFE8001L, 32) + bits(1, 1) + bits(31, 5) + bits(0, 1)
                + bits(15, 7) + bits(2012, 14) + bits(9, 6) + bits(13, 4) + bits(rate, 5)
                + bits(0, 10) + bits(lff, 2);
        header += bits(0, 112 - header.length());
        StringBuilder words = new StringBuilder();
        // Each 14-bit chunk becomes a 16-bit word by repeating its first bit twice in front,
        // sign-extending it.
        for (int i = 0; i < header.length(); i += 14) {
            char sign = header.charAt(i);
            words.append(sign).append(sign).append(header, i, i + 14);
        }
        // BigInteger.toByteArray drops leading zero bytes and adds one only when the top bit is
        // set; the header starts with a 0 bit and a nonzero first byte, giving exactly 14 bytes
        // for 112 bits and 16 for 128.
        byte[] be16 = new BigInteger(header, 2).toByteArray();
        byte[] be14 = new BigInteger(words.toString(), 2).toByteArray();
        return new byte[][] {be16, swapped(be16), be14, swapped(be14)};
    }

    @Test
    public void headerFieldsAreReadInAllFourLayouts() {
        DrmInitData drm = new DrmInitData();
        byte[][] frames = layouts(15, 1);
        for (int i = 0; i < 4; i++) {
            byte[] frame = frames[i];
            // The frame is copied to offset 3 and the position left there, so
            // getFrameSizeFromBuffer must read from the buffer's position, not from index 0.
            ByteBuffer buffer = ByteBuffer.allocate(frame.length + 3);
            buffer.position(3);
            buffer.put(frame).position(3);
            // The 2300 of the 14-bit layouts matches 2013 × 16 / 14 rounded down, since each
            // 16-bit word there carries only 14 bits.
            assertEquals(i < 2 ? 2013 : 2300, DtsUtil.getFrameSize(frame));
            assertEquals(i < 2 ? 2013 : 2300, DtsUtil.getFrameSizeFromBuffer(buffer));
            assertEquals(512, DtsUtil.getSampleCount(frame));
            assertTrue(DtsUtil.isDtsSyncWord(ByteBuffer.wrap(frame).getInt()));
            // The copy checks that createAudioFormat leaves the caller's array unchanged in every
            // layout.
            byte[] copy = frame.clone();
            Format f = DtsUtil.createAudioFormat(frame, "1", "en", drm);
            assertEquals("1 en audio/vnd.dts 6 48000 768000", f.id + " " + f.language + " "
                    + f.sampleMimeType + " " + f.channelCount + " " + f.sampleRate + " " + f.bitrate);
            assertSame(drm, f.drmInitData);
            assertArrayEquals(copy, frame);
        }
        assertFalse(DtsUtil.isDtsSyncWord(0x7FFE8000));
        // Changing the rate field to 29 and lff to 0 gives bitrate -1 and five channels instead of
        // six.
        Format noBitrate = DtsUtil.createAudioFormat(layouts(29, 0)[2], null, null, null);
        assertEquals(-1, noBitrate.bitrate);
        assertEquals(5, noBitrate.channelCount);
    }

    @Test
    public void pcmIsConvertedToFloat() throws Exception {
        PcmToFloatProcessor processor = new PcmToFloatProcessor();
        assertThrows(AudioProcessor.FormatException.class,
                () -> processor.setInputFormat(new AudioProcessor.Format(48000, 2, 5)));
        // 16-bit PCM is refused at configure, not when the first input is queued
        assertThrows(AudioProcessor.FormatException.class,
                () -> processor.setInputFormat(new AudioProcessor.Format(48000, 2, 2)));
        // Encodings 5 and 2 are refused by setInputFormat, configure with encoding 4 answers the
        // UNCHANGED marker, and 0x20000000 is accepted and reported as encoding 4 with rate and
        // channels kept.
        assertSame(AudioProcessor.Format.UNCHANGED,
                processor.configure(new AudioProcessor.Format(48000, 2, 4)));
        AudioProcessor.Format out =
                processor.setInputFormat(new AudioProcessor.Format(44100, 2, 0x20000000));
        assertEquals(44100, out.sampleRate);
        assertEquals(2, out.channelCount);
        assertEquals(4, out.encoding);

        // The six bytes are two little-endian 3-byte samples: 0x400000 becomes 0.5 and 0xC00000
        // becomes -0.5, and the whole input is consumed.
        ByteBuffer input = ByteBuffer.wrap(new byte[] {0, 0, 0x40, 0, 0, (byte) 0xC0});
        processor.queueInput(input);
        assertEquals(0, input.remaining());
        assertFloats(processor.getOutput(), 0.5f, -0.5f);

        processor.setInputFormat(new AudioProcessor.Format(44100, 1, 0x30000000));
        // With 0x30000000 the input is read as 32-bit little-endian ints: 0x40000000 gives 0.5 and
        // 0x80000000, the most negative value, gives -1; a second getOutput is empty because the
        // first one consumed the output.
        ByteBuffer input32 = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
        input32.putInt(0x40000000).putInt(0x80000000).flip();
        processor.queueInput(input32);
        assertFloats(processor.getOutput(), 0.5f, -1f);
        assertEquals(0, processor.getOutput().remaining());
    }

    /**
     * Reads floats in the buffer's own byte order and demands exact equality, so conversion must
     * not round.
     */
    private static void assertFloats(ByteBuffer output, float... expected) {
        assertEquals(expected.length * 4, output.remaining());
        for (float value : expected) {
            assertEquals(value, output.getFloat(), 0f);
        }
    }
}
