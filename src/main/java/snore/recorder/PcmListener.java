package snore.recorder;

/** A class that wants to register for and receive raw audio samples from the microphone should implement this interface.
 * Methods of this class will be called sequentially on a background thread, so it is the responsibility of
 * the implementation to pass the work to another thread if necessary. */
public interface PcmListener {
    /**
     * On failure buffer is null; on success the same array is reused every call.
     */
    void onSamples(RecordResult result, short[] buffer);
}
