/*
 * Computes an iterative radix-2 discrete Fourier transform of short real and imaginary inputs in
 * double precision. Each of the log2(n) stages runs butterflies with span high, halving it per
 * stage, and takes twiddle angles from bit-reversed indices. A final bit-reversal permutation
 * reorders the arrays. The result is scaled by 1/sqrt(n) and holds entries 0 to n/2-1 as
 * interleaved real, imaginary pairs.
 */
package app.model;

public class Fft {
    /**
     * Reverses the low NumberBits bits, e.g. 6 (110) with 3 bits gives 3 (011).
     */
    private static int reverseBits(int index, int NumberBits) {
        int i, rev;

        for (i = rev = 0; i < NumberBits; i++) {
            rev = (rev << 1) | (index & 1);
            index >>= 1;
        }

        return rev;
    }

    public static double[] fft(short[] sspreal, short[] sspimag, boolean invers) {
        int n = sspreal.length;
        double arg;
        double cosarg, sinarg;
        int i, j, k, low, high;
        int m;
        int count;
        int shift;
        double ere, eim, pre, pim;
        double[] rstReal, rstImag, rstResponse;


        m = (int) (Math.log(n) / Math.log(2));

        // A length that is not a power of two, such as 6 with log2 about 2.585, prints a message
        // and returns null, as does an imaginary array shorter than the real one.
        if ((m - ((Math.log(n) / Math.log(2)))) != 0.0) {
            System.out.println("The number of elements is not a power of 2.");
            return null;
        }
        if (sspimag.length < n) {
            return null;
        }

        // Initialize the FFT:
        high = n / 2;
        shift = m - 1;
        rstReal = new double[n];
        rstImag = new double[n];
        arg = 2 * Math.PI;
        // invers flips the sign of every twiddle angle.
        if (invers)
            arg *= -1;

        // This handles the conversion to double.
        for (i = 0; i < n; ++i) {
            rstReal[i] = sspreal[i];
            rstImag[i] = sspimag[i];
        }

        // Perform FFT
        for (i = 1; i <= m; i++) {
            // High - the number of butterflies
            // j - the angle parameter
            j = 0;

            while (j <= (n - 1)) {
                // Do the butterflies
                for (k = 1; k <= high; k++) {
                    // Calculate the sine/cosine and butterfly separation
                    cosarg = Math.cos(reverseBits(j >> (shift), m) * arg / n);
                    sinarg = Math.sin(reverseBits(j >> (shift), m) * arg / n);
                    // low is the partner element, high positions after j.
                    low = j + high;
                    ere = rstReal[low];
                    eim = rstImag[low];
                    pre = ere * cosarg + eim * sinarg;
                    pim = eim * cosarg - ere * sinarg;
                    rstReal[low] = rstReal[j] - pre;
                    rstImag[low] = rstImag[j] - pim;
                    rstReal[j] += pre;
                    rstImag[j] += pim;
                    j++;
                }
                j = j + high;
            }

            shift--;
            high /= 2;
        }
        // Rearrange the output array using 'k'
        for (i = 0; i < n; i++) {
            k = reverseBits(i, m);

            // Swapping only when k > i exchanges each pair once.
            if (k > i) {
                ere = rstReal[i];
                eim = rstImag[i];
                rstReal[i] = rstReal[k];
                rstImag[i] = rstImag[k];
                rstReal[k] = ere;
                rstImag[k] = eim;
            }
        }

        rstResponse = new double[n];

        double multiplicative = 1. / Math.sqrt(n); // scaling value

        // count < n - 1 keeps each pair inside the output; one input gives no whole pair.
        for (i = 0, count = 0; count < n - 1; ++count, ++i) {
            rstResponse[count++] = rstReal[i] * multiplicative;
            rstResponse[count] = rstImag[i] * multiplicative;
        }

        return rstResponse;
    }
}
