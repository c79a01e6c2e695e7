/*
 * Builds a 30-value feature vector and a score for each detected event. For each event it copies a
 * power-of-two sample window centred on the event and takes FFT magnitudes. From these it derives
 * relative band energies, attack position and level, duration, a loudness flag, and the three
 * strongest well-separated frequencies with a doubling test, and it adds values already stored on
 * the event. Static slot indices place each value, and the finished vector goes to
 * NeuralNet.predict.
 */
package app.model;

import java.util.ArrayList;

import app.log.Logger;

public class EventClassifier {

    private final Logger logger;

    /**
     * Slots 0-9 hold 50 Hz bands from bandBase and 10-17 hold 500 Hz bands; each later index is
     * one past the previous, so center is 29, the last slot of the 30-value array.
     */
    public static int spectralBandStart = 10;
    public static int bandBase = 0;
    public static int decayRatio = spectralBandStart + 8;
    public static int attackPosition = decayRatio + 1;
    public static int attackLevel = attackPosition + 1;
    public static int duration = attackLevel + 1;
    public static int loudness = duration + 1;
    public static int firstHarmonic = loudness + 1;
    public static int secondHarmonic = firstHarmonic + 1;
    public static int thirdHarmonic = secondHarmonic + 1;
    public static int harmonicPattern = thirdHarmonic + 1;
    public static int ratioBeforeFeature = harmonicPattern + 1;
    public static int ratioAfterFeature = ratioBeforeFeature + 1;
    public static int center = ratioAfterFeature + 1;

    public EventClassifier(Logger log) {
        this.logger = Logger.of(log);
    }

    /**
     * Largest value from index 1 on, skipping bin 0; the array needs at least two entries.
     */
    public static double maxValue(double[] spectrum) {
        double max = spectrum[1];
        for (int i = 2; i < spectrum.length; i++) {
            double value = spectrum[i];
            if (value > max) {
                max = value;
            }
        }
        return max;

    }

    /**
     * Largest signed sample, so a larger negative swing is not counted.
     */
    public static short maxSample(short[] sample) {
        short max = sample[0];
        for (int i = 1; i < sample.length; i++) {
            short value = sample[i];
            if (value > max) {
                max = value;
            }
        }
        return max;
    }

    /**
     * Returns 1 when both consecutive ratios lie strictly between 1.65 and 2.35, e.g. 200, 410,
     * 800 gives ratios 2.05 and 1.95 and returns 1; the input is expected in ascending order.
     */
    public static int checkHarmonic(double frequencies[]) {
        if ((frequencies[1] / frequencies[0]) > 1.65 && (frequencies[1] / frequencies[0]) < 2.35) {
            if ((frequencies[2] / frequencies[1]) > 1.65 && (frequencies[2] / frequencies[1]) < 2.35) {
                return 1;
            }
        }
        return 0;
    }

    public void classifyEvents(short[] allSamples, ArrayList<EventDetector> event_list, double initial) {
        // STEP 7: for each event compute features
        // STEP 7a: compute features

        logger.debug("Inside event classification");
        double spectrum[] = null;
        // Windows, zero imaginary parts and magnitude buffers are allocated once and reused for
        // every event; the imaginary arrays are never written, so they stay zero.
        short[] shortWin = new short[65536];
        short[] longWin = new short[131072];

        // Input to the FFT functions are set to 0 in the imaginary part
        short[] shortImg = new short[shortWin.length];
        short[] longImg = new short[longWin.length];

        double shortSpectrum[] = new double[shortWin.length / 2];

        double longSpectrum[] = new double[longWin.length / 2];


        float sum;

        for (EventDetector event : event_list) {
            event.features = new float[30];

            short[] localWin = null;
            short[] localImg = null;
            double[] localSpectrum = null;

            // Event times are in seconds; adding 0.25 and multiplying by 44100 gives sample
            // indices, e.g. start 12.0 gives 540225.
            int init = (int) Math.floor((event.start + 0.25) * 44100);
            int end = (int) Math.ceil((event.end + 0.25) * 44100);
            // Events shorter than 1.49 s use the 65536-sample window and longer ones use 131072;
            // either is centred on the event midpoint, and arraycopy throws if it reaches past
            // either end of allSamples.
            if (event.end - event.start < 1.49) {
                localWin = shortWin;
                localImg = shortImg;
                localSpectrum = shortSpectrum;
                System.arraycopy(allSamples, (int) ((init + end) / 2.0 - shortWin.length / 2.0), shortWin, 0, shortWin.length);
            } else {
                localWin = longWin;
                localImg = longImg;
                localSpectrum = longSpectrum;
                System.arraycopy(allSamples, ((init + end) / 2 - longWin.length / 2), longWin, 0, longWin.length);
            }

            logger.debug("Features");
            // Fft returns entries 0 to n/2-1 as interleaved real, imaginary pairs; this loop turns
            // each pair into one magnitude in the half-length buffer.
            spectrum = Fft.fft(localWin, localImg, true);
            int index = 0;
            for (int i = 0; i < spectrum.length; i += 2) {
                double value = spectrum[i];
                value = value * value;
                double valueImg = spectrum[i + 1];
                valueImg = valueImg * valueImg;
                localSpectrum[index++] = Math.sqrt(value + valueImg);
            }

            sum = 0;
            // The normaliser is the magnitude sum over the first 5944 bins, a fixed bin count
            // whatever the window size.
            for (int i = 0; i < 5944; i++) {
                sum += (float) localSpectrum[i];
            }

            // feature 0, 44100 Hz
            for (int fr = 0; fr < 8; fr++) {
                if (fr == 0) {
                    for (int initBand = 0; initBand < 10; initBand++) {
                        float bandSum = 0;
                        // Integer math maps bins linearly onto 0-22050 Hz, e.g. with 32768 bins
                        // band 1 covers bins 74 to 147.
                        for (int j = localSpectrum.length * 50 * initBand / 22050; j < localSpectrum.length * 50 * (initBand + 1) / 22050; j++) {
                            bandSum += (float) localSpectrum[j];
                        }
                        event.features[bandBase + initBand] = bandSum / sum;
                    }
                }
                float value = 0;
                for (int j = localSpectrum.length * 500 * fr / 22050; j < localSpectrum.length * 500 * (fr + 1) / 22050; j++) {
                    value += (float) localSpectrum[j];
                }
                event.features[spectralBandStart + fr] = value / sum;
            }

            // style computation
            event.features[decayRatio] = (float) event.amplitude;


            short temp = localWin[0];
            int pos = 0;
            // Index of the first occurrence of the largest sample, stored as a fraction of the
            // window length.
            for (int i = 1; i < localWin.length; i++) {
                if (temp < localWin[i]) {
                    pos = i;
                    temp = localWin[i];
                }
            }
            // feature 2
            double value = pos;
            value = value / localWin.length;
            event.features[attackPosition] = (float) value;
            logger.debug("attack");
            // feature 3
            value = maxSample(localWin) / 32768.0;
            // The peak is turned into dB below full scale and stored as a positive number, e.g.
            // 16384 gives 20*log10(0.5) = -6.02, stored as 6.02; a peak of 0 gives infinity.
            value = 20 * Math.log10(value);
            event.features[attackLevel] = (float) Math.abs(value);

            // feature 4
            event.features[duration] = (float) (event.end - event.start);
            logger.debug("duracao");

            // feature 5
            if (maxValue(localSpectrum) < 1000)
                event.features[loudness] = 0.0f;
            else
                event.features[loudness] = 1.0f;
            logger.debug("pico freq");
            // feature 6, 7, 8 sort frequencies
            double max = localSpectrum[1];
            double[] freqValues = new double[3];
            // Each pass finds the largest remaining bin from index 2 and zeroes it so later passes
            // skip it. It converts the bin to whole Hz and keeps the value only if it is at least
            // 50 Hz from those already kept, e.g. bin 1000 of 32768 becomes 672 Hz.
            for (int i = 0, y = 0; i < 3; ) {
                for (int j = 2; j < localSpectrum.length; j++) {
                    if (max < localSpectrum[j]) {
                        max = localSpectrum[j];
                        y = j;
                    }
                }
                localSpectrum[y] = 0;
                y = y * 22050 / localSpectrum.length;

                boolean save = false;
                for (int j = 0; j < i; j++) {
                    if (Math.abs(freqValues[j] - y) < 50) {
                        save = true;
                    }
                }
                if (!save) {
                    freqValues[i] = y;
                    i++;
                }
                max = 0;
            }
            // sort values
            for (int i = 0; i < 3; i++)
                for (int j = i + 1; j < 3; j++) {
                    if (freqValues[i] > freqValues[j]) {
                        double temporary = freqValues[i];
                        freqValues[i] = freqValues[j];
                        freqValues[j] = temporary;
                    }
                }
            logger.debug("harmonicas");
            event.features[firstHarmonic] = (float) freqValues[0];
            event.features[secondHarmonic] = (float) freqValues[1];
            event.features[thirdHarmonic] = (float) freqValues[2];

            // Sequencial harmonic
            event.features[harmonicPattern] = checkHarmonic(freqValues);

            //ratio before
            event.features[ratioBeforeFeature] = (float) event.ratioBefore;
            //ratio after
            event.features[ratioAfterFeature] = (float) event.ratioAfter;
            // event center
            event.features[center] = (float) (initial + (event.start + event.end) / 2);

            event.score = NeuralNet.predict(event.features);
        }
    }
}
