/*
 * Callback for byte arrays delivered with a success or failure result.
 */
package snore.recorder;

public interface ByteListener {
    void onBytes(RecordResult result, byte[] buffer);
}
