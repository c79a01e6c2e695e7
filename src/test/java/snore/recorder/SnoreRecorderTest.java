package snore.recorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import snore.device.AacCodec;
import snore.device.Microphone;

@RunWith(RobolectricTestRunner.class)
public class SnoreRecorderTest {
    private Microphone mic;

    @Before
    public void devices() {
        mic = Microphone.install();
        AacCodec.install();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        if (!done.getAsBoolean()) fail("timed out");
    }

    @Test
    public void audioLevelIsTheHighBytesOfEachFrameWhileListened() throws Exception {
        List<byte[]> levels = new ArrayList<>();
        ByteListener listener = (result, bytes) -> levels.add(bytes);
        SnoreAudioHub.getInstance().byteSource.addListener(listener);
        short[] frame = new short[4410];
        for (int i = 0; i < frame.length; i++) frame[i] = (short) (i * 256 - 30000);
        mic.play(frame);
        await(() -> !levels.isEmpty());
        byte[] expected = new byte[200];
        for (int i = 0; i < 200; i++) expected[i] = (byte) ((i * 256 - 30000) >> 8);
        assertArrayEquals(expected, levels.get(0));
        assertTrue(mic.isRecording());
        SnoreAudioHub.getInstance().byteSource.removeListener(listener);
        await(() -> !mic.isRecording());
    }
}
