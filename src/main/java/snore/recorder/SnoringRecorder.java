/*
 * Runs the snoring recording of one exam. 100 ms PCM blocks from the hub fill two 80-second
 * SampleBuffers in staggered phases; each full buffer is graded on a background HandlerThread, its
 * grades and progress become records in snoring.bin written on the main thread, and the
 * best-graded buffer of each 30-minute frame is kept and later encoded to AAC. A partial wake lock
 * renewed every 5 s keeps the CPU awake. open is called once; recording ends with close, which may
 * repeat, or 12 hours after exam start.
 */
package snore.recorder;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import app.model.EventDetector;
import app.model.GradeProcessor;
import lifecycle.AppLifecycleHelper;
import app.log.Logger;
import app.exam.session.ExamRecord;
import storage.SampleFileWriter;
import streams.SampleInputStream;
import streams.SampleOutputStream;
import streams.StreamUtils;

class SnoringRecorder {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final HandlerThread processThread;
    private final Handler processHandler;
    /**
     * Two buffers let one fill while the other is graded; each holds 3,528,000 samples, 80 s at
     * 44100 Hz.
     */
    private final SampleBuffer firstBuffer = new SampleBuffer();
    private final SampleBuffer secondBuffer = new SampleBuffer();
    private final Logger log;
    private final ExamRecord examInfo;
    private final GradeProcessor processor;

    private WakeLock wakeLock;
    private RecorderState state = RecorderState.INITIALIZED;
    private SampleFileWriter sampleWriter;
    private int frameCounter;

    public SnoringRecorder(ExamRecord examInfo, Logger log) {
        this.examInfo = examInfo;
        this.log = Logger.of(log);
        try {
            // createNewFile does nothing when the file exists, and any failure is ignored.
            getSnoringFile().createNewFile();
        } catch (IOException ignored) {
        }
        log.info("Created");

        processThread = new HandlerThread("SnoreProcThread");
        processThread.start();
        processHandler = new Handler(processThread.getLooper());
        processor = new GradeProcessor(log.child("processor"));
    }

    private File getSnoringFile() {
        return new File(examInfo.examDir, "snoring.bin");
    }

    private void writeProgress(int value) {
        if (state == RecorderState.CLOSED) {
            return;
        }
        // Record 8192: the position in seconds and the constant 80 (each buffer holds 80 s), as
        // little-endian ints.
        final ByteBuffer buffer = ByteBuffer.allocate(8)
                .order(ByteOrder.LITTLE_ENDIAN)
                .putInt(value)
                .putInt(80);
        writeRecord((short) 8192, buffer.array());
    }

    private void processBuffer(SampleBuffer buf) {
        // The lock is held through grading and saving, so the recording thread blocks if it
        // reaches this buffer again before processing ends.
        buf.lock.lock();
        try {
            final ArrayList<EventDetector> events = processor.process(buf.samples,
                    0.001f * buf.writePosition);
            for (EventDetector detector : events) {
                publishGrades(detector.features);
            }
            persistBuffer(buf.samples, buf.writePosition, events);
        } catch (Exception e) {
            log.error("onArrayReady error " + e);
        } finally {
            buf.lock.unlock();
        }
    }

    private void writeGrades(float[] grades) {
        if (state == RecorderState.CLOSED) {
            return;
        }
        // Room for 30 floats; more grades overflow and throw, fewer leave trailing zeros.
        final ByteBuffer buffer = ByteBuffer.allocate(120)
                .order(ByteOrder.LITTLE_ENDIAN);
        for (float f : grades) {
            buffer.putFloat(f);
        }
        writeRecord((short) 4097, buffer.array());
    }

    /**
     * Fewer than 3 events score 0. With 10 to 30 events of which fewer than (int)(0.2 n) score
     * below 0.9, the grade is 10 - 0.25(30 - n): 20 events with 3 low give 7.5. Otherwise it is 5
     * times the mean score: 5 events summing to 4 give 4.
     */
    private static float computeMinuteGrade(final List<EventDetector> events) {
        if (events.size() < 3) {
            return 0;
        }
        int numLowScoreEvents = 0;
        float sum = 0;
        for (EventDetector d : events) {
            sum += d.score;
            if (d.score < 0.9) {
                numLowScoreEvents++;
            }
        }
        if (events.size() >= 10 && events.size() <= 30 && numLowScoreEvents < (int) (0.2 * events.size())) {
            return 10 - 0.25f * (30 - events.size());
        }
        return sum * 5 / events.size();
    }

    private void saveBuffer(final SampleBuffer buf) {
        buf.lock.lock();
        final int pos;
        try {
            pos = buf.writePosition / 1000;
        } finally {
            buf.lock.unlock();
        }
        // Progress goes to the main thread and grading to the process thread, both using the
        // position read above.
        mainHandler.post(() -> this.writeProgress(pos));
        processHandler.post(() -> this.processBuffer(buf));
    }

    private void writeRecord(short id, byte[] data) {
        try {
            // The writer opens on the first record and each record is flushed at once; an
            // IOException is swallowed, leaving no record for that call.
            if (sampleWriter == null) {
                sampleWriter = new SampleFileWriter(getSnoringFile());
            }
            sampleWriter.writeRecord(id, data);
            sampleWriter.flush();
        } catch (IOException ignored) {
        }
    }

    public void close() {
        if (state == RecorderState.CLOSED) {
            return;
        }
        mainHandler.removeCallbacksAndMessages(null);
        processHandler.removeCallbacksAndMessages(null);
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
        // CLOSED turns later writeProgress and writeGrades calls into no-ops and makes another
        // close return early.
        state = RecorderState.CLOSED;
        SnoreAudioHub.getInstance().pcmSource.removeListener(sampleListener);
        if (!processThread.isInterrupted()) {
            processThread.interrupt();
        }
        // An interrupt doesn't end a looper's loop; quitting it lets the thread end.
        processThread.quit();
        if (sampleWriter != null) {
            try {
                sampleWriter.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Keeps the best buffer of each 30-minute frame in the shared sample file: a 20-byte
     * little-endian header of magic int, exam start time, position in ms and minute grade, then
     * the normalized samples.
     */
    public void persistBuffer(short[] samples, int posMs, List<EventDetector> events) throws IOException {
        int prvPosMs = -1;
        float prvMinuteGrade = 0;
        float minuteGrade = computeMinuteGrade(events);
        // posMs 1,740,000 is frame 0; 1,800,000 is frame 1.
        final int currentIndex = posMs / 1800000; // 30 minute time frames
        try (InputStream sampleFile = new SampleInputStream(SnoreExamModule.getSampleFile())) {
            final ByteBuffer buffer = ByteBuffer.allocate(4 + 8 + 4 + 4)
                    .order(ByteOrder.LITTLE_ENDIAN);
            if (!StreamUtils.readFully(sampleFile, buffer.array())) {
                throw new IOException("Could not read header");
            }
            final int magic = buffer.getInt(); // magic word
            final long examTimeMs = buffer.getLong();
            prvPosMs = buffer.getInt();
            prvMinuteGrade = buffer.getFloat();
            if (magic != 573855352) {
                throw new IOException("Invalid magic word");
            }
            if (examTimeMs != examInfo.startTime) {
                throw new IOException("Exam start time mismatch");
            }
            final int prvIndex = prvPosMs / 1800000;
            // Entering a new frame encodes the kept sample, the stream's rest after the header, to
            // an m4a and preview named by its position, then forces the current buffer to be
            // stored.
            if (currentIndex > prvIndex) {
                log.debug("Start store time frame " + prvIndex);

                new AacEncoder(44100, 1, 32_000, 4410)
                        .encode(sampleFile, new File(examInfo.examDir, "snoring-sample-" + prvPosMs + "-80000.m4a"),
                                new File(examInfo.examDir, "snoring-sample-" + prvPosMs + "-80000.preview"));

                log.debug("End store time frame " + prvIndex);

                prvPosMs = -1; // Reset to force the store
            }
        } catch (IOException e) {
            log.info("Read previous sample error: " + e);
            prvPosMs = -1;
        }

        final boolean store;
        if (prvPosMs < 0) { // No usable previous sample
            log.debug("No previous sample, store");
            store = true;
        } else {
            // Within one frame a buffer replaces the kept one only with a strictly higher grade; a
            // tie keeps the older one.
            if (minuteGrade > prvMinuteGrade) {
                log.debug("minuteGrade=" + minuteGrade + " > prvMinuteGrade=" + prvMinuteGrade + ", replace");
                store = true;
            } else {
                log.debug("minuteGrade=" + minuteGrade + " <= prvMinuteGrade=" + prvMinuteGrade + ", keep");
                store = false;
            }
        }
        if (store) {
            try (OutputStream out = new BufferedOutputStream(new SampleOutputStream(SnoreExamModule.getSampleFile()))) {
                final ByteBuffer buffer = ByteBuffer.allocate(4 + 8 + 4 + 4)
                        .order(ByteOrder.LITTLE_ENDIAN)
                        .putInt(573855352)
                        .putLong(examInfo.startTime)
                        .putInt(posMs)
                        .putFloat(minuteGrade);
                out.write(buffer.array());

                // Peak absolute value; x is an int, so -32768 negates to 32768 without overflow.
                int max = 0;
                for (int x : samples) {
                    if (x < 0) {
                        x = -x;
                    }
                    if (x > max) {
                        max = x;
                    }
                }
                log.debug("Max value is " + max + " / 32768");
                if (max == 0) {
                    log.warn("All samples are 0, Android is possibly blocking microphone");
                }
                // The 8192 floor caps amplification near 4x: a peak of 16384 scales samples by
                // about 2, a peak of 1000 by about 4.
                max = Math.max(max, 8192);
                for (short x : samples) {
                    x = (short) ((long) x * Short.MAX_VALUE / max);
                    out.write(x);
                    out.write(x >> 8);
                }
            }
        }
    }

    public void publishGrades(final float[] grades) {
        // Grading runs on the process thread, so the write is posted to the main thread like
        // progress records.
        mainHandler.post(() -> writeGrades(grades));
    }

    public void open() {
        if (state != RecorderState.INITIALIZED) {
            throw new IllegalStateException();
        }
        // An exam already 12 hours old is closed without subscribing to the microphone.
        if (System.currentTimeMillis() - examInfo.startTime >= 12 * 60 * 60_000) {
            log.info("Reached max exam time, closing");
            close();
            return;
        }
        mainHandler.post(wakeLockRenewer);
        state = RecorderState.OPEN;
        SnoreAudioHub.getInstance().pcmSource.addListener(sampleListener);
    }

    public enum RecorderState {
        INITIALIZED,
        OPEN,
        CLOSED,
    }

    private final Runnable wakeLockRenewer = new Runnable() {
        @Override
        public void run() {
            final PowerManager powerManager = (PowerManager) AppLifecycleHelper.getInstance().getContext()
                    .getSystemService(Context.POWER_SERVICE);
            final WakeLock wl = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SnoringRecorder::Record");
            // Acquire the wl for more than expected
            wl.acquire(30_000);
            // The new 30-second lock is taken before the old one is released, so the CPU stays
            // held across renewals every 5 s.
            if (wakeLock != null) {
                wakeLock.release();
            }
            wakeLock = wl;
            mainHandler.postDelayed(this, 5_000);
        }
    };

    private final PcmListener sampleListener = new PcmListener() {

        // Don't spam the logs if there are errors
        private long nextErrorLogTime;

        private void closeRecorder() {
            close();
        }

        @Override
        public void onSamples(RecordResult result, short[] buffer) {
            if (!result.isSuccess()) {
                final long now = System.currentTimeMillis();
                // Logs at most one error per minute; any failure restarts the buffer cycle at
                // block 0.
                if (now > nextErrorLogTime) {
                    log.error("Recording error: " + result.getError());
                    nextErrorLogTime = now + 60_000;
                }
                frameCounter = 0;
                return;
            }

            // Start of this block relative to the exam: the 4410-sample block lasts 100 ms, so
            // that is subtracted from now.
            final long posMs = System.currentTimeMillis() - examInfo.startTime - buffer.length * 1000L / 44100L;
            final long posMsLimited = posMs >= 0 ? posMs : 0; // Do not write negative values if the system clock changes a bit
            if (posMsLimited >= 12 * 60 * 60_000) { // 12 hours
                log.info("Reached max exam time, closing");
                // Close is posted to the main thread because this callback runs on the recording
                // thread.
                mainHandler.post(() -> this.closeRecorder());
                return;
            }

            // firstBuffer takes counters 0..799 at first, later 1200..1399 then 200..799 after the
            // reset; secondBuffer takes 600..1399. Each block fills slot (counter minus start)
            // times 4410. So a new 80 s buffer starts every 60 s and overlaps the previous by 20
            // s, e.g. secondBuffer starts at 60 s while firstBuffer runs to 80 s.
            if (frameCounter == 0 || frameCounter == 400 * 3) {
                firstBuffer.setPosition((int) posMsLimited);
            }
            if (frameCounter == 400 * 3 / 2) {
                secondBuffer.setPosition((int) posMsLimited);
            }
            if (frameCounter < 400 * 2) {
                firstBuffer.writeSamples(frameCounter * 44100 / 10, buffer);
            }
            if (frameCounter >= 400 * 3) {
                firstBuffer.writeSamples((frameCounter - 400 * 3) * 44100 / 10, buffer);
            }

            if (frameCounter >= 400 * 3 / 2) {
                secondBuffer.writeSamples((frameCounter - 400 * 3 / 2) * 44100 / 10, buffer);
            }

            frameCounter++;
            if (frameCounter== 400 * 2) {
                saveBuffer(firstBuffer);
            }
            if (frameCounter == 400 * 7 / 2) {
                saveBuffer(secondBuffer);
                // After block 1399 secondBuffer is full; going back to 200 skips firstBuffer's
                // first 200 slots, which blocks 1200..1399 already filled.
                frameCounter = 400 / 2;
            }
        }
    };
}
