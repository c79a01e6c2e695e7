/*
 * Drives the snoring exam through a fake Dart channel, with a fake microphone and AAC codec
 * installed before each test. Audio is played as 44.1 kHz PCM, and the tests then read what the
 * exam wrote. That output is grade and progress records in snoring.bin, the shared kept-sample
 * file with its header, the encoded sample of an earlier slot, and the log. Other tests check that
 * finish, cancel or a 12-hour limit stop the microphone. The last one checks the audio-level
 * stream and the record permission replies.
 */
package snore.recorder;

import static app.activity.host.Dart.EXAM;
import static app.activity.host.Dart.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.activity.host.Dart;
import io.flutter.plugin.common.EventChannel;
import com.sollavia.appexamlib.exam.ExamManager;
import snore.device.AacCodec;
import snore.device.Microphone;

@RunWith(RobolectricTestRunner.class)
public class SnoreRecorderTest {
    /**
     * One hour in milliseconds.
     */
    private static final long HOUR = 3_600_000;
    private Microphone mic;
    private Dart dart;
    /**
     * Exam start time in epoch milliseconds, set by start() or by tests before keepSample, and
     * compared against the sample file's header.
     */
    private long startTime;

    @Before
    public void devices() {
        // Deleted so that a sample kept by an earlier test cannot pass as this exam's.
        SnoreExamModule.getSampleFile().delete();
        mic = Microphone.install();
        AacCodec.install();
        dart = new Dart();
    }

    @After
    public void endExam() {
        // Cancels the exam and runs pending work before clearing, then tears the activity down so
        // the next test gets a fresh one.
        dart.call(EXAM, "cancel", null);
        idle();
        dart.call(EXAM, "clear", null);
        dart.activity.pause().stop().destroy();
    }

    /**
     * Polls up to 1500 times, 20 ms apart, for roughly 30 seconds, running main-looper work each
     * round; fails if the condition is still false at the end.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(20);
        }
        if (!done.getAsBoolean()) fail("timed out");
    }

    /**
     * Reads the status field of getState; the tests use 2 for a running exam, 4 after finish and 6
     * after cancel.
     */
    private int status() {
        return (int) ((Map<?, ?>) dart.call(EXAM, "getState", null)).get("status");
    }

    /** Starts a snoring exam that began startAgoMs ago and waits until it has started; returns its folder. */
    private File start(long startAgoMs) throws InterruptedException {
        // Backdating the start changes which 30-minute slot the audio falls in and when the
        // 12-hour limit is reached.
        startTime = System.currentTimeMillis() - startAgoMs;
        assertEquals(true, dart.call(EXAM, "start", "{\"startParams\": {\"examKey\": \"snore-exam\", \"logLevel\": \"debug\"}, "
                + "\"startTime\": " + startTime + ", \"snoring\": {}}"));
        await(() -> status() == 2);
        return new File(ExamManager.getInstance().getExamDirectory(), "snore-exam");
    }

    /** Quiet with 1 s bursts of a 300 Hz tone starting at the given seconds. */
    private static short[] bursts(int seconds, int... starts) {
        // 44100 samples per second with peak 8000; a burst at second 15 fills samples 661500 to
        // 705599.
        short[] s = new short[44100 * seconds];
        for (int start : starts) {
            for (int t = start * 44100; t < (start + 1) * 44100; t++) {
                s[t] = (short) (8000 * Math.sin(2 * Math.PI * 300 * t / 44100.0));
            }
        }
        return s;
    }

    private static ByteBuffer read(File file) throws IOException {
        return ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
    }

    /** The records with this id in snoring.bin: [short id][int length][data], little-endian. */
    private static List<ByteBuffer> records(File dir, int id) throws IOException {
        // Walks the whole file and reads past records of other ids, so the records that match come
        // back in file order.
        ByteBuffer b = read(new File(dir, "snoring.bin"));
        List<ByteBuffer> found = new ArrayList<>();
        while (b.hasRemaining()) {
            short recordId = b.getShort();
            byte[] data = new byte[b.getInt()];
            b.get(data);
            if (recordId == id) found.add(ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN));
        }
        return found;
    }

    /**
     * 20 header bytes (int 4 + long 8 + int 4 + float 4) plus 80 s of 16-bit mono at 44100 Hz
     * gives 20 + 7056000 = 7056020 bytes.
     */
    private static final int SAMPLE_BYTES = 20 + 2 * 44100 * 80;

    /** Waits until the kept sample is whole and of this exam. */
    private void awaitSample() throws InterruptedException {
        File file = SnoreExamModule.getSampleFile();
        await(() -> {
            try {
                // getLong(4) skips the 4-byte magic, so a full-size file from another exam does
                // not count.
                return file.length() == SAMPLE_BYTES && read(file).getLong(4) == startTime;
            } catch (IOException e) {
                return false;
            }
        });
    }

    /** A kept sample of a 30-minute slot: header (magic, exam start, position, grade) and PCM. */
    private static void keepSample(long examStart, int posMs, float grade, short... pcm) throws IOException {
        // Layout: int magic, long exam start, int position in ms, float grade, then little-endian
        // PCM.
        ByteBuffer b = ByteBuffer.allocate(20 + 2 * pcm.length).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(573855352).putLong(examStart).putInt(posMs).putFloat(grade);
        for (short s : pcm) b.putShort(s);
        Files.write(SnoreExamModule.getSampleFile().toPath(), b.array());
    }

    @Test
    public void recordingGradesEachFullBufferIntoSnoringBin() throws Exception {
        // Starts the exam 90 s in the past, so the first buffer lands about 90 s in.
        File dir = start(90_000);
        // 80 s of audio with six one-second bursts at 15, 25, … 65 s.
        mic.play(bursts(80, 15, 25, 35, 45, 55, 65));
        awaitSample();
        // One 10-byte progress record (2 id + 4 length + two ints) plus six 126-byte grade records
        // (2 + 4 + 30 floats).
        await(() -> new File(dir, "snoring.bin").length() >= 10 + 6 * 126);
        // Id 8192 holds the buffer's start in seconds and its length of 80.
        List<ByteBuffer> progress = records(dir, 8192);
        assertEquals(1, progress.size());
        int pos = progress.get(0).getInt();
        // About 90 s after the exam start; the range allows for startup delay.
        assertTrue(pos >= 89 && pos <= 95);
        assertEquals(80, progress.get(0).getInt());
        // Id 4097 holds one record of 30 floats per detected event.
        List<ByteBuffer> grades = records(dir, 4097);
        assertEquals(6, grades.size());
        for (int i = 0; i < 6; i++) {
            float[] f = new float[30];
            grades.get(i).asFloatBuffer().get(f);
            assertEquals(1.125, f[21], 1e-6); // duration
            assertTrue(f[10] > 0.9);           // mostly below 500 Hz
            // the centre is the buffer's start plus the event's
            assertEquals(pos + 15.5 + 10 * i, f[29], 1.2);
        }
    }

    @Test
    public void bestBufferOfASlotIsKeptAndTheEarlierSlotsSampleEncoded() throws Exception {
        // 31 minutes ago, so the exam is in its second 30-minute slot and the kept sample at 1000
        // ms belongs to the first.
        startTime = System.currentTimeMillis() - 31 * 60_000;
        short[] kept = new short[8820];
        Arrays.fill(kept, (short) 1000);
        // 8820 samples of 1000 with grade 9; 1000 is e8 03 little-endian, as the preview check
        // below expects.
        keepSample(startTime, 1000, 9f, kept);
        // Reuses the startTime above, so the kept sample counts as this exam's.
        File dir = start(System.currentTimeMillis() - startTime);
        // the first buffer replaces the kept one; the second (60 s to 140 s) has no event, so it
        // grades 0 and the first stays. The microphone waits as a real one would take 40 s to
        // reach the first buffer again.
        mic.play(bursts(120, 15, 25, 35, 45, 55, 65));
        awaitSample();
        mic.play(new short[44100 * 20]);
        // Flushes the file logger each round until log.txt contains ", keep".
        await(() -> {
            try {
                ExamManager.getInstance().fileLogger.flushNow();
                return new String(Files.readAllBytes(new File(dir, "log.txt").toPath()), StandardCharsets.UTF_8).contains(", keep");
            } catch (IOException e) {
                return false;
            }
        });
        assertTrue(new File(dir, "snoring-sample-1000-80000.m4a").length() > 0);
        // The preview holds two 16-bit values of 1000 taken from the kept PCM.
        assertArrayEquals(new byte[]{(byte) 0xe8, 3, (byte) 0xe8, 3}, read(new File(dir, "snoring-sample-1000-80000.preview")).array());

        ByteBuffer sample = read(SnoreExamModule.getSampleFile());
        assertEquals(SAMPLE_BYTES, sample.capacity());
        assertEquals(573855352, sample.getInt());
        assertEquals(startTime, sample.getLong());
        // The header position in ms, divided by 1000, must equal the seconds in the progress
        // record.
        assertEquals(records(dir, 8192).get(0).getInt(), sample.getInt() / 1000);
        assertTrue(sample.getFloat() > 0);
        // scaled by 32767 / 8192, since the peak 8000 is below 8192
        int t = 15 * 44100 + 37;
        assertEquals((short) (bursts(16, 15)[t] * 32767L / 8192), sample.getShort(20 + 2 * t));
    }

    @Test
    public void keptSampleOfAnotherExamIsReplacedNotEncoded() throws Exception {
        // Exam start 42 differs from any real start time, so this sample belongs to another exam.
        keepSample(42, 1000, 9f, new short[8820]);
        File dir = start(31 * 60_000);
        // 80 s of silence, with no bursts, just to fill one buffer.
        mic.play(bursts(80));
        awaitSample();
        assertFalse(new File(dir, "snoring-sample-1000-80000.m4a").exists());
    }

    @Test
    public void finishCancelOrTwelveHoursReleaseTheMicrophone() throws Exception {
        start(0);
        assertTrue(mic.isRecording());
        assertEquals(true, dart.call(EXAM, "finish", null));
        // Finish is expected to end with status 4 and the microphone released.
        await(() -> status() == 4 && !mic.isRecording());
        dart.call(EXAM, "clear", null);

        start(0);
        await(mic::isRecording);
        assertEquals(true, dart.call(EXAM, "cancel", null));
        // Cancel is expected to end with status 6 and the microphone released.
        await(() -> status() == 6 && !mic.isRecording());
        dart.call(EXAM, "clear", null);

        // Starts 3 s short of the 12-hour limit, then sleeps until 100 ms past it; max(0, …) keeps
        // the sleep from going negative.
        start(12 * HOUR - 3000);
        await(mic::isRecording);
        Thread.sleep(Math.max(0, startTime + 12 * HOUR - System.currentTimeMillis() + 100));
        // 0.1 s of audio gives the recorder input after the limit has passed.
        mic.play(new short[4410]);
        await(() -> !mic.isRecording());
        // The status stays 2, so reaching the limit releases the microphone without finishing the
        // exam.
        assertEquals(2, status());
    }

    @Test
    public void audioLevelReachesTheListenerAndPermissionsAnswerTheirCodes() throws Exception {
        List<Object> levels = dart.listen("baselib.sollavia.com.br/snoring/audio-level");
        short[] frame = new short[4410];
        byte[] expected = new byte[200];
        // Only the first 200 samples' high bytes are expected on the level stream; for i = 0,
        // -30000 >> 8 is -118.
        for (int i = 0; i < frame.length; i++) frame[i] = (short) (i * 256 - 30000);
        for (int i = 0; i < 200; i++) expected[i] = (byte) ((i * 256 - 30000) >> 8);
        mic.play(frame);
        await(() -> !levels.isEmpty());
        assertArrayEquals(expected, (byte[]) levels.get(0));
        // Cancelling the stream's listener is expected to stop recording.
        new EventChannel(dart.messenger, "baselib.sollavia.com.br/snoring/audio-level").cancel(null);
        await(() -> !mic.isRecording());

        assertEquals(PackageManager.PERMISSION_DENIED, dart.call(EXAM, "checkRecordPermission", null));
        // The reply holder keeps "no reply" until the permission result arrives.
        Object[] reply = dart.send(EXAM, "requestRecordPermission", null);
        idle();
        assertEquals("no reply", reply[0]);
        // The request code comes from the activity's last permission request, so passing it back
        // answers that request.
        int code = shadowOf(dart.activity.get()).getLastRequestedPermission().requestCode;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        dart.activity.get().onRequestPermissionsResult(code, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(PackageManager.PERMISSION_GRANTED, reply[0]);
        assertEquals(PackageManager.PERMISSION_GRANTED, dart.call(EXAM, "checkRecordPermission", null));
    }
}
