/*
 * Exercises BufferingDecoder through TestDecoder, which records each input handed to decodeInput
 * and can be told to refuse decoding. The queue helper takes the decoder's free input buffer,
 * stamps a time and an optional end-of-stream flag, and gives it back, so inputs are dequeued and
 * queued one at a time. The tests check that outputs follow input times rather than queue order,
 * stop at the stream offset, wait for output buffers to be released, and that late or undecodable
 * inputs are recycled.
 */
package app.subtitle.decoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import app.subtitle.Subtitle;
import app.subtitle.SubtitleInputBuffer;
import app.subtitle.SubtitleOutputBuffer;
import app.text.Cue;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

public class BufferingDecoderTest {

    private static final List<Cue> CUES = List.of(new Cue("hello"));

    private static final class TestDecoder extends BufferingDecoder {
        final List<SubtitleInputBuffer> decoded = new ArrayList<>();
        boolean decodable = true;

        @Override
        protected boolean canDecode() {
            return decodable;
        }

        @Override
        protected void decodeInput(SubtitleInputBuffer input) {
            decoded.add(input);
        }

        @Override
        protected Subtitle createSubtitle() {
            // Every output carries a one-cue subtitle, so getCues at its event time returns CUES.
            return new SingleSubtitleSet(CUES);
        }
    }

    private static SubtitleInputBuffer queue(TestDecoder decoder, long timeUs, boolean endOfStream) {
        SubtitleInputBuffer input = decoder.dequeueInput();
        input.timeUs = timeUs;
        if (endOfStream) {
            // Flag 4 is the one the final output later reports through isEndOfStream.
            input.addFlag(4);
        }
        decoder.queueInput(input);
        return input;
    }

    @Test
    public void outputsComeInOrderUpToTheStreamOffset() {
        TestDecoder decoder = new TestDecoder();
        decoder.setStreamOffset(20);
        // Inputs are queued out of time order: 30, 5 with end of stream, then 10 twice; with
        // offset 20 only the two 10 µs inputs can be output, the one queued first ahead of the
        // other.
        queue(decoder, 30, false);
        queue(decoder, 5, true);
        SubtitleInputBuffer first = queue(decoder, 10, false);
        SubtitleInputBuffer second = queue(decoder, 10, false);

        SubtitleOutputBuffer output = decoder.dequeueOutput();
        assertSame(first, decoder.decoded.get(0));
        assertEquals(10, output.timeUs);
        assertEquals(CUES, output.subtitle.getCues(0));
        // The subtitle's only event is at time 0: before it there are no cues and index 0 is next,
        // and from 0 on there is no next event, so the index is -1.
        assertTrue(output.subtitle.getCues(-1).isEmpty());
        assertEquals(0, output.subtitle.getNextEventTimeIndex(-1));
        assertEquals(-1, output.subtitle.getNextEventTimeIndex(0));
        output.release();
        SubtitleOutputBuffer output2 = decoder.dequeueOutput();
        assertSame(second, decoder.decoded.get(1));
        assertNull(decoder.dequeueOutput());

        // Raising the offset lets the 30 µs input out, but with output2 still held no further
        // buffer is free until it is released; only then does the end-of-stream output appear,
        // after the 30 µs one even though its time is 5.
        decoder.setStreamOffset(100);
        assertEquals(30, decoder.dequeueOutput().timeUs);
        assertNull(decoder.dequeueOutput());
        output2.release();
        assertTrue(decoder.dequeueOutput().isEndOfStream());
    }

    @Test
    public void inputsBeforeTheMinimumTimeAndUndecodableOnesAreRecycled() {
        TestDecoder decoder = new TestDecoder();
        decoder.setMinimumTimeUs(50);
        decoder.setStreamOffset(100);
        // The minimum time is 50, so of the 40 and 60 µs inputs exactly one reaches decodeInput,
        // and once decoding is refused no output appears.
        queue(decoder, 40, false);
        queue(decoder, 60, false);
        decoder.decodable = false;
        assertNull(decoder.dequeueOutput());
        assertEquals(1, decoder.decoded.size());
        // After ten more inputs at 70 µs the pool of input buffers is used up, and dequeueInput
        // answers null instead of throwing.
        for (int i = 0; i < 10; i++) {
            queue(decoder, 70, false);
        }
        assertNull(decoder.dequeueInput());

        TestDecoder other = new TestDecoder();
        SubtitleInputBuffer pending = other.dequeueInput();
        // A second dequeue while one buffer is still out throws, and only the buffer the decoder
        // handed out may be queued; a buffer made elsewhere is refused with
        // IllegalArgumentException.
        assertThrows(IllegalStateException.class, other::dequeueInput);
        assertThrows(IllegalArgumentException.class, () -> other.queueInput(new SubtitleInputBuffer()));
        other.queueInput(pending);
    }
}
