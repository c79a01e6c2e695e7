/*
 * Computes the normalized autocorrelation of a float series: for each lag it sums products of
 * mean-removed values and divides by the total squared deviation, so lag 0 is exactly 1 unless the
 * signal is constant.
 */
package app.model;

import java.util.ArrayList;

public class Autocorrelation {
    public static double[] normalizedAutocorrelation(ArrayList<Float> signal) {

        double result[] = new double[signal.size()];
        int N = signal.size();

        // Compute the mean of the signal
        double mean1 = 0, mean2 = 0;
        for (int n = 0; n < N; n++) {
            mean1 += signal.get(n);
            mean2 = mean1;
        }
        mean1 = mean1 / N;
        mean2 = mean2 / N;

        // Compute the cross-correlation of the signal
        int k = 0;
        double denominator1 = 0, denominator2 = 0;
        for (int n = 0; n < N; n++) {
            denominator1 += (signal.get(n) - mean1) * (signal.get(n) - mean1);
            denominator2 += (signal.get(n) - mean2) * (signal.get(n) - mean2);
        }
        // mean1 and mean2 are equal, so both sums match and this square root equals either sum; a
        // constant signal makes it 0 and every result NaN.
        double denominator = Math.sqrt(denominator1 * denominator2);
        for (int i = 0; i < N; i++) {
            double sum = 0;
            for (int j = 0; j < N; j++) {
                if(j + i < 0)
                    continue;
                if(j + i >= N)
                    continue;
                sum += (signal.get(j) - mean1) * (signal.get(j+i) - mean2);
            }
            result[k] = sum / denominator;
            k++;
        }

        return result;
    }
}
