package snore.recorder;

import java.util.concurrent.locks.ReentrantLock;

class SampleBuffer {
    /** Lock to be used when writing samples or saving the buffer */
    public final ReentrantLock lock = new ReentrantLock();

    /** Samples that are being recorded */
    public final short[] samples = new short[44100 * 80];

    /** Exam time in ms at which the samples of this buffer start. Used for the progress record, for the processor and
     * when saving the buffer. */
    public int writePosition;

    /**
     * sampleIndex + buffer.length must not exceed samples.length, or arraycopy throws.
     */
    public void writeSamples(int sampleIndex, short[] buffer) {
        this.lock.lock();
        try {
            System.arraycopy(buffer, 0, this.samples, sampleIndex, buffer.length);
        } finally {
            this.lock.unlock();
        }
    }

    public void setPosition(int writePosition) {
        this.lock.lock();
        try {
            this.writePosition = writePosition;
        } finally {
            this.lock.unlock();
        }
    }
}
