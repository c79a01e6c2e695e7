/*
 * Encodes 16-bit little-endian PCM from a stream into AAC-LC in an MPEG-4 file with MediaCodec and
 * MediaMuxer, and can also write a preview file of per-window RMS levels. Each loop pass fills at
 * most one codec input buffer, timestamped from the bytes queued so far, and then drains the ready
 * output into the muxer, until end of stream is seen on both sides. The muxer track is added and
 * started when the codec reports its output format. The codec is stopped and released whenever the
 * try block exits; the muxer is released on IOException, otherwise stopped and released at the
 * end.
 */
package snore.recorder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Reads pcm16le audio from inStream and writes it in the mp4 container with aac audio codec to outFile. */
public class AacEncoder {
    /**
     * Bytes in one frame: two per 16-bit sample times the channel count, e.g. 2 for mono, 4 for
     * stereo.
     */
    private final int bytesPerFrame;
    private final int sampleRate;
    private final int channelCount;
    private final int bitRate;
    /**
     * Frames folded into one preview value; 4410 frames at 44100 Hz give one value per 100 ms.
     */
    private final int windowFrames;

    public AacEncoder(int sampleRate, int channelCount, int bitRate, int windowFrames) {
        this.bytesPerFrame = channelCount * 2;
        this.sampleRate = sampleRate;
        this.channelCount = channelCount;
        this.bitRate = bitRate;
        this.windowFrames = windowFrames;
    }

    /**
     * Loops because read may return fewer bytes than asked; returns length on success, fewer only
     * when the stream ends, 0 if it had already ended.
     */
    private static int readFully(InputStream stream, byte[] buffer, int length) throws IOException {
        int pos = 0;
        while (pos < length) {
            final int len = stream.read(buffer, pos, length - pos);
            if (len == -1) {
                return pos;
            }
            pos += len;
        }
        return length;
    }

    /**
     * previewFile may be null, which skips the amplitude pass; the stream is read to its end but
     * not closed here.
     */
    public void encode(InputStream inStream, File outFile, File previewFile)
    throws IOException {
        final MediaMuxer muxer = new MediaMuxer(outFile.getAbsolutePath(),
                MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        final MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channelCount);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 32768 * bytesPerFrame);
        final MediaCodec codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();
        int trackInd = 0;
        final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        final int bufSize = 32768 * bytesPerFrame;
        final byte[] pcmByteBuffer = new byte[bufSize];
        final ByteBuffer pcmBuffer = ByteBuffer.wrap(pcmByteBuffer)
                .order(ByteOrder.LITTLE_ENDIAN);
        long ptBytes = 0; // presentation time in bytes
        boolean inputEof = false;
        boolean outputEof = false;
        int windowFrameCount = 0;
        double amplitudeSqSum = 0;

        try (OutputStream previewStream = previewFile == null
                ? null
                : new BufferedOutputStream(new FileOutputStream(previewFile))) {
            while (!(inputEof && outputEof)) {
                if (!inputEof) {
                    // Bytes become frames, then microseconds, multiplying first: 88200 bytes of
                    // mono at 44100 Hz are 44100 frames, so pt is 1,000,000.
                    final long pt = 1_000_000L * (ptBytes / bytesPerFrame) / sampleRate;
                    // Waits at most 5 ms; a negative index means no input buffer is free, so this
                    // pass only drains output.
                    int inpBufInd = codec.dequeueInputBuffer(5_000);
                    if (inpBufInd >= 0) {
                        final ByteBuffer inpBuffer = codec.getInputBuffer(inpBufInd);
                        // The read is capped by the local array and by the codec buffer's free
                        // space, then rounded down to whole frames so no sample is split.
                        final int lenToRead = Math.min(bufSize, inpBuffer.limit() - inpBuffer.position());
                        int lenRead = readFully(inStream, pcmByteBuffer,
                              lenToRead / bytesPerFrame * bytesPerFrame);
                        // Zero bytes means the stream had already ended, so an empty buffer
                        // carries the end-of-stream flag instead.
                        if (lenRead != 0) {
                            final int nFrames = lenRead / bytesPerFrame;
                            if (previewStream != null) {
                                pcmBuffer.position(0);
                                for (int i = 0; i < nFrames; i++) {
                                    int amp = 0;
                                    for (int c = 0; c < channelCount; c++) {
                                        amp += pcmBuffer.getShort();
                                    }
                                    amp /= channelCount;
                                    // The window sum and count live outside the loop, so a window
                                    // can span two input buffers; a partial window left at end of
                                    // stream is never written.
                                    amplitudeSqSum += amp * amp;
                                    windowFrameCount++;
                                    if (windowFrameCount == windowFrames) {
                                        // Root mean square of the window, capped at 65535 to fit
                                        // an unsigned 16-bit value; a steady amplitude of 1000
                                        // yields 1000.
                                        int encodedAmp = Math.min(Short.MAX_VALUE * 2 + 1,
                                                (int) Math.sqrt(amplitudeSqSum / windowFrames));

                                        // write keeps only the low 8 bits, so these two calls
                                        // store the value little-endian.
                                        previewStream.write(encodedAmp);
                                        previewStream.write(encodedAmp >> 8);

                                        windowFrameCount = 0;
                                        amplitudeSqSum = 0;
                                    }
                                }
                            }

                            inpBuffer.put(pcmByteBuffer, inpBuffer.position(), lenRead);
                            codec.queueInputBuffer(inpBufInd, 0, lenRead, pt, 0);
                            ptBytes += lenRead;
                        } else {
                            codec.queueInputBuffer(inpBufInd, 0, 0, pt,
                                  MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputEof = true;
                        }
                    }
                }

                // Drains until nothing is ready within 5 ms; INFO_OUTPUT_FORMAT_CHANGED and other
                // negative codes also end this pass.
                while (!outputEof) {
                    final int outBufInd = codec.dequeueOutputBuffer(info, 5_000);
                    if (outBufInd == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        trackInd = muxer.addTrack(codec.getOutputFormat());
                        muxer.start();
                    }
                    if (outBufInd >= 0) {
                        final ByteBuffer outBuffer = codec.getOutputBuffer(outBufInd);
                        // Codec config buffers are skipped; the muxer has that data from the
                        // output format given to addTrack.
                        if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                            muxer.writeSampleData(trackInd, outBuffer, info);
                        }
                        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            outputEof = true;
                        }
                        codec.releaseOutputBuffer(outBufInd, false);
                    } else {
                        break;
                    }
                }
            }
        } catch (IOException e) {
            // Releasing a started muxer also stops it.
            muxer.release();
            throw e;
        } finally {
            codec.stop();
            codec.release();
        }
        muxer.stop();
        muxer.release();
    }
}
