/*
 * Checks that PngExtractor tells a PNG signature from other bytes and then emits the whole input
 * as one sample of type image/png with flags 1. The samples are captured through the output
 * callback given to init. The test then calls read until it stops returning RESULT_CONTINUE.
 */
package image.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorInput;
import androidx.media3.extractor.PositionHolder;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

public class PngExtractorTest {

    @Test
    public void outputsThePngFileAsOneSample() throws Exception {
        // Only the first four bytes and the last one are set, so the array comparison also fails
        // if the tail of the file is cut off.
        byte[] file = new byte[5000];
        file[0] = (byte) 0x89;
        file[1] = 'P';
        file[2] = 'N';
        file[3] = 'G';
        file[4999] = 7;
        PngExtractor extractor = new PngExtractor();
        assertFalse(extractor.sniff(new ExtractorInput(new byte[] {'G', 'I', 'F', '8'})));
        ExtractorInput input = new ExtractorInput(file);
        // The input that was sniffed is then read as well, and the sample must still equal the
        // file from its first byte.
        assertTrue(extractor.sniff(input));

        List<Object[]> samples = new ArrayList<>();
        // Records each output call as {mimeType, timeUs, flags, data}, in the order the extractor
        // makes them.
        extractor.init((mimeType, timeUs, flags, data) -> samples.add(new Object[] {mimeType, timeUs, flags, data}));
        int result;
        do {
            result = extractor.read(input, new PositionHolder());
        } while (result == Extractor.RESULT_CONTINUE);
        assertEquals(Extractor.RESULT_END_OF_INPUT, result);
        assertEquals(1, samples.size());
        assertEquals("image/png", samples.get(0)[0]);
        assertEquals(1, samples.get(0)[2]);
        assertArrayEquals(file, (byte[]) samples.get(0)[3]);
    }
}
