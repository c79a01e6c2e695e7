/*
 * Regroups fixed-size samples, listed per chunk, into larger output samples of at most 8192 bytes
 * each, and returns their offsets, sizes, start times, flags, largest size and total duration as
 * parallel arrays in a Layout.
 */
package media.container;

import util.MathUtil;

final class SampleLayoutBuilder {

    public static Layout buildChunkTable(int sampleSize, long[] offsets, int[] chunkSizes, long sampleUs) {
        // at most 8192 bytes per output sample
        int chunkSize = 8192 / sampleSize;
        // sampleSize must be between 1 and 8192 so chunkSize is positive; for example sampleSize 4
        // gives 2048 samples per output, and a 5000-sample chunk counts ceil(5000/2048) = 3
        // outputs.
        int totalSamples = 0;
        for (int sampleCount : chunkSizes) {
            totalSamples += MathUtil.ceilDivide(sampleCount, chunkSize);
        }

        long[] outOffsets = new long[totalSamples];
        int[] outSizes = new int[totalSamples];
        long[] outUs = new long[totalSamples];
        int[] flags = new int[totalSamples];
        int sampleOffset = 0;
        int sampleCount = 0;
        int largest = 0;
        for (int i = 0; i < chunkSizes.length; i++) {
            int totalSamplesInChunk = chunkSizes[i];
            // Offsets restart at each chunk's own offset, while sampleOffset keeps counting across
            // chunks so times stay continuous; the 5000-sample chunk yields outputs of 2048, 2048
            // and 904 samples, that is 8192, 8192 and 3616 bytes.
            long lastOffset = offsets[i];
            while (totalSamplesInChunk > 0) {
                int samplesPerRequest = Math.min(chunkSize, totalSamplesInChunk);
                outOffsets[sampleCount] = lastOffset;
                outSizes[sampleCount] = sampleSize * samplesPerRequest;
                largest = Math.max(largest, outSizes[sampleCount]);
                outUs[sampleCount] = sampleOffset * sampleUs;
                flags[sampleCount] = 1;
                lastOffset += outSizes[sampleCount];
                sampleOffset += samplesPerRequest;
                totalSamplesInChunk -= samplesPerRequest;
                sampleCount++;
            }
        }
        // Duration is the total input sample count times sampleUs.
        return new Layout(outOffsets, outSizes, largest, outUs, flags, sampleUs * sampleOffset);
    }

    public static final class Layout {

        public final long[] offsets;
        public final int[] sizes;
        public final int maxSize;
        public final long[] timesUs;
        public final int[] flags;
        public final long durationUs;

        private Layout(long[] offsets, int[] sizes, int maxSize, long[] timesUs, int[] flags, long durationUs) {
            this.offsets = offsets;
            this.sizes = sizes;
            this.maxSize = maxSize;
            this.timesUs = timesUs;
            this.flags = flags;
            this.durationUs = durationUs;
        }
    }
}
