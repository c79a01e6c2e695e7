// Stand-in for androidx.media3's ExtractorOutput: receives the samples an extractor reads.
package androidx.media3.extractor;

public interface ExtractorOutput {

    /** One sample of the given type: its time, its flags (1 marks a key frame) and its bytes. */
    void sample(String sampleMimeType, long timeUs, int flags, byte[] data);
}
