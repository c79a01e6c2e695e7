/*
 * Captures mono 16-bit microphone audio at 44100 Hz on its own thread and dispatches each
 * 4410-sample block, 100 ms, to the hub's PCM listeners. If opening or reading fails, listeners
 * receive a failure result and the thread waits a second before trying again; an interrupt ends
 * it.
 */
package snore.recorder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

public class RecordThread extends Thread {
    public RecordThread() {
        super("AudioRecordThread");
    }

    /** Returns a failure result on error or null if interrupted */
    private RecordResult recordUntilError() {
        // The size is in bytes, so AudioRecord gets at least 176400 bytes, 88200 mono samples.
        int minFrames = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO,
          AudioFormat.ENCODING_PCM_16BIT);
        int frames = Math.max(minFrames, 176400); // 2 seconds of 16 bit samples
        final int samplesPerFrame = 4410; // 100 ms at 44100 Hz
        final AudioRecord audioRecord;
        try {
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, frames);
        } catch (SecurityException e) {
            return RecordResult.failure("new AudioRecord() threw " + e);
        }
        final int state = audioRecord.getState();
        if (state != AudioRecord.STATE_INITIALIZED) {
            audioRecord.release();
            return RecordResult.failure("audioRecord.getState() = " + state);
        }

        audioRecord.startRecording();
        // One array is refilled for every block, so a listener holding it past onSamples sees
        // later audio.
        final short[] buffer = new short[samplesPerFrame];
        try {
            while (!Thread.interrupted()) {
                int i = 0;
                // read may return a partial count; this loop gathers a full block, and any
                // negative code ends the session as a failure.
                while (i < samplesPerFrame) {
                    final int read = audioRecord.read(buffer, i, samplesPerFrame - i);
                    if (read < 0) {
                        return RecordResult.failure("audioRecord.read() = " + read);
                    }
                    i += read;
                }
                SnoreAudioHub.getInstance().pcmSource.dispatch(dst -> emitSamples(buffer, dst));
            }
            // null tells run that the loop stopped by interrupt, not by failure.
            return null;
        } finally {
            audioRecord.stop();
            audioRecord.release();
        }
    }

    private static void emitSamples(short[] buffer, PcmListener dst) {
        dst.onSamples(RecordResult.success(), buffer);
    }

    private static void emitError(RecordResult error, PcmListener dst) {
        dst.onSamples(error, null);
    }

    @Override
    public void run() {
        try {
            // An interrupt before a retry exits here; one during the one-second sleep raises
            // InterruptedException.
            while (!Thread.interrupted()) {
                final RecordResult error = recordUntilError();
                if (error != null) {
                    SnoreAudioHub.getInstance().pcmSource.dispatch(dst -> emitError(error, dst));
                    Thread.sleep(1_000);
                } else {
                    return;
                }
            }
        } catch (InterruptedException e) {
            return;
        }
    }
}
