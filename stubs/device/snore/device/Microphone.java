// Stand-in for the microphone: Robolectric's AudioRecord source, fed by the caller's samples.
package snore.device;

import android.media.AudioRecord;

import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;

import org.robolectric.shadows.ShadowAudioRecord;

/**
 * Stand-in for the microphone: Robolectric's AudioRecord source, reading the samples the caller
 * plays, in order. When they run out a read waits for more; an interrupted reader gets silence.
 */
public class Microphone implements ShadowAudioRecord.AudioRecordSource {
    private final LinkedBlockingQueue<short[]> chunks = new LinkedBlockingQueue<>();
    private short[] current;
    private int pos;
    private volatile AudioRecord record;

    public static Microphone install() {
        final Microphone microphone = new Microphone();
        ShadowAudioRecord.setSourceProvider(audioRecord -> {
            microphone.record = audioRecord;
            return microphone;
        });
        return microphone;
    }

    public void play(short[] samples) {
        chunks.add(samples);
    }

    /** True while an AudioRecord is recording from this microphone. */
    public boolean isRecording() {
        final AudioRecord r = record;
        return r != null && r.getState() == AudioRecord.STATE_INITIALIZED
                && r.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING;
    }

    @Override
    public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
        if (current == null || pos == current.length) {
            try {
                current = chunks.take();
                pos = 0;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                Arrays.fill(audioData, offsetInShorts, offsetInShorts + sizeInShorts, (short) 0);
                return sizeInShorts;
            }
        }
        final int n = Math.min(sizeInShorts, current.length - pos);
        System.arraycopy(current, pos, audioData, offsetInShorts, n);
        pos += n;
        return n;
    }
}
