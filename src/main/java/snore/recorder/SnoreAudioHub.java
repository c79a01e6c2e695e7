/*
 * Process-wide singleton linking microphone capture to its consumers. pcmSource starts a
 * RecordThread in onActivate and interrupts it in onDeactivate. While byteSource is active it
 * keeps pcmForwarder registered on pcmSource; each PCM block is cut to 200 signed 8-bit values and
 * posted to the main thread, where byteSource dispatches it. It also wraps RECORD_AUDIO permission
 * checks and requests.
 */
package snore.recorder;

import android.Manifest;
import android.os.Handler;
import android.os.Looper;

import app.permissions.ActivityDelegate;
import app.permissions.PermissionCallback;
import app.common.RefCountedSource;

public class SnoreAudioHub {
    private RecordThread recordThread;

    /** Handles opening and closing of microphone in {@link SnoringRecorder}s that are added and removed */
    public final RefCountedSource<PcmListener> pcmSource = new RefCountedSource<PcmListener>() {
        @Override
        protected void onActivate() {
            // A new thread on every activation, since a Thread can be started only once.
            recordThread = new RecordThread();
            recordThread.start();
        }

        @Override
        protected void onDeactivate() {
            recordThread.interrupt();
            recordThread = null;
        }
    };

    /** Forwards {@link #pcmSource} on the main thread and also processes audio. */
    public final RefCountedSource<ByteListener> byteSource = new RefCountedSource<ByteListener>() {
        @Override
        protected void onActivate() {
            pcmSource.addListener(pcmForwarder);
        }

        @Override
        protected void onDeactivate() {
            pcmSource.removeListener(pcmForwarder);
        }
    };
    /**
     * Held in a field so removeListener gets the same object addListener got; a fresh method
     * reference would be another instance.
     */
    private final PcmListener pcmForwarder = this::onPcmSamples;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private SnoreAudioHub() {
    }

    public static SnoreAudioHub getInstance() {
        return InstanceHolder.instance;
    }

    private static void deliverBytes(RecordResult result, byte[] pcm, ByteListener dst) {
        dst.onBytes(result, pcm);
    }

    private void dispatchBytes(RecordResult result, byte[] pcm) {
        this.byteSource.dispatch(dst -> deliverBytes(result, pcm, dst));
    }

    private void onPcmSamples(RecordResult result, short[] buffer) {
        byte[] pcm = null;
        // A null buffer is a failure from RecordThread; only the result is forwarded, with null
        // bytes.
        if (buffer != null) {
            /* Prepare simplified pcm8 samples (high bytes of the first 200 samples). */
            final int pcmLength = 200;
            pcm = new byte[pcmLength];
            for (int i = 0; i < pcmLength; i++) {
                // The arithmetic shift keeps the sign: sample -300 becomes -2, 32767 becomes 127.
                pcm[i] = (byte) (buffer[i] >> 8);
            }
        }

        final byte[] pcmForPost = pcm;
        // Drops any not-yet-run post on this handler, so the main thread only delivers the newest
        // block.
        mainHandler.removeCallbacksAndMessages(null);
        mainHandler.post(() -> this.dispatchBytes(result, pcmForPost));
    }

    public int checkRecordPermission(ActivityDelegate activityDelegate) {
        return activityDelegate.checkPermission(Manifest.permission.RECORD_AUDIO);
    }

    public void requestRecordPermission(ActivityDelegate activityDelegate, PermissionCallback callback) {
        activityDelegate.requestPermission(callback, Manifest.permission.RECORD_AUDIO);
    }

    private static class InstanceHolder {
        public static SnoreAudioHub instance = new SnoreAudioHub();
    }
}
