/*
 * Checks the snore-analysis numbers against values worked out by hand. It covers the FFT, the
 * normalised autocorrelation and peak picking, and the frame energies. It also covers event
 * finding over 639 energy frames, the classifier's 30 features, and SnoringRecorder's private
 * minute grade, which it reaches through reflection. The helpers energies() and scores() build
 * inputs on a known baseline, so each expected value can be traced.
 */
package app.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class AnalysisRulesTest {

    @Test
    public void fftIsTheScaledDftOfTheFirstHalfAndRefusesOtherLengths() {
        short[] re = {120, -300, 45, 900, -1000, 7, 0, 333, -12, 64, 500, -250, 81, 9, -77, 1};
        // Sixteen real samples with a zero imaginary part. out interleaves the real and imaginary
        // parts of bins 0 to 7, each DFT sum divided by 4, the square root of 16.
        double[] out = Fft.fft(re, new short[16], true);
        assertEquals(16, out.length);
        for (int k = 0; k < 8; k++) {
            double dr = 0, di = 0;
            for (int t = 0; t < 16; t++) {
                dr += re[t] * Math.cos(2 * Math.PI * k * t / 16) / 4;
                di += re[t] * Math.sin(2 * Math.PI * k * t / 16) / 4;
            }
            assertEquals(dr, out[2 * k], 1e-9);
            assertEquals(di, out[2 * k + 1], 1e-9);
            // With false the imaginary parts flip sign.
            assertEquals(-di, Fft.fft(re, new short[16], false)[2 * k + 1], 1e-9);
        }
        // A length of 6 gives null instead of a spectrum.
        assertNull(Fft.fft(new short[6], new short[6], true));
    }

    @Test
    public void autocorrelationIsNormalisedByLagZeroAndPeaksAreStrictInnerMaxima() {
        double[] c = Autocorrelation.normalizedAutocorrelation(new ArrayList<>(List.of(1f, 2f, 3f, 4f)));
        // For 1, 2, 3, 4 the mean is 2.5 and the deviations are -1.5, -0.5, 0.5 and 1.5. Their lag
        // sums, 5, 1.25, -1.5 and -2.25, divided by 5 give 1, 0.25, -0.3 and -0.45.
        assertArrayEquals(new double[]{1, 0.25, -0.3, -0.45}, c, 1e-9);
        // Two equal values leave zero deviations, so lag 0 is 0/0, which is NaN.
        assertTrue(Double.isNaN(Autocorrelation.normalizedAutocorrelation(new ArrayList<>(List.of(2f, 2f)))[0]));

        ArrayList<EventDetector.Peak> peaks = EventDetector.findPeaks(new double[]{0.9, 0.5, 0.6, 0.3, 0.05, 0.08, 0.0, 0.4, 0.4, 0.2, 0.7});
        // Only index 2, where 0.6 sits between 0.5 and 0.3, is found. The ends, the 0.4 plateau at
        // 7 and 8, and 0.08 at index 5 are not.
        assertEquals(1, peaks.size());
        assertEquals(2, peaks.get(0).index);
    }

    @Test
    public void energyFramesStartEvery5512AndAHalfSamplesAndSpan11025() {
        short[] s = new short[44100 * 80];
        s[5512] = 1000;  // frames 0 and 1
        s[16537] = 1000; // frames 2 and 3: frame 1 ends at 16536, frame 3 starts at floor(16537.5)
        EnergyAnalyzer analyzer = new EnergyAnalyzer();
        analyzer.computeEnergies(s);
        float e = (float) Math.log10(90 + 1); // 1e6 / 11025 = 90.7, truncated
        assertArrayEquals(new float[]{e, e, e, e, 0}, Arrays.copyOf(analyzer.energies, 5), 1e-6f);
        // 80 s are 3528000 samples, and (3528000 - 11025) / 5512.5 = 638 steps; with the first
        // frame that gives 639.
        assertEquals(639, analyzer.energies.length);
    }

    /**
     * 639 frames of energy 1, with each inclusive index pair raised to 5.
     */
    private static float[] energies(int... bursts) {
        float[] e = new float[639];
        Arrays.fill(e, 1f);
        for (int i = 0; i < bursts.length; i += 2) {
            Arrays.fill(e, bursts[i], bursts[i + 1] + 1, 5f);
        }
        return e;
    }

    @Test
    public void findEventsKeepsTheWindowDurationsMergesAndSurroundingTest() {
        float[] e = energies(80, 87,  // rises at 9.875 s: before the window
                160, 167,              // 19.875 to 20.875 s
                200, 200,              // 0.125 s: too short
                240, 271,              // 4 s: too long
                320, 327, 334, 341,    // 0.75 s apart: merged
                561, 568);             // rises at 70.0 s: last start allowed
        Arrays.fill(e, 376, 432, 2.95f);
        Arrays.fill(e, 400, 408, 3.1f); // not 10% above its surroundings
        // Frames are 0.125 s apart. An event starts at (first frame - 1) × 0.125 and ends at last
        // frame × 0.125, so frames 160 to 167 give 19.875 to 20.875.
        ArrayList<EventDetector> events = EventDetector.findEvents(e, 3f, null);
        assertEquals(3, events.size());
        double[][] spans = {{19.875, 20.875}, {39.875, 42.625}, {70.0, 71.0}};
        for (int i = 0; i < 3; i++) {
            assertEquals(spans[i][0], events.get(i).start, 1e-9);
            assertEquals(spans[i][1], events.get(i).end, 1e-9);
        }
        // frames 143-153 and 171-181 (all 1) against frames 159-165 (one 1, six 5)
        assertEquals(7 / 31.0, events.get(0).ratioBefore, 1e-9);
        assertEquals(7 / 31.0, events.get(0).ratioAfter, 1e-9);
        assertEquals(0.219946, events.get(0).amplitude, 1e-6);
        assertEquals(0.0, events.get(2).amplitude, 0); // no autocorrelation peak

        assertEquals(0, EventDetector.findEvents(energies(562, 569), 3f, null).size()); // rises at 70.125 s

        // An envelope with period 3 has peaks at lags 3, 6, 9...; lags 3 and 6 map to 0 of 20 and
        // both go, so the line runs to the peak at lag 9.
        float[] periodic = energies(160, 167);
        for (int i = 0; i < 639; i += 3) {
            periodic[i] = Math.max(periodic[i], 2f);
        }
        assertEquals(0.0086612, EventDetector.findEvents(periodic, 3f, null).get(0).amplitude, 1e-7);
    }

    @Test
    public void findEventsRefusesLowThresholdsFlatEnergiesAndSixtyEvents() {
        assertEquals(1, EventDetector.findEvents(energies(160, 167), 1.06f, null).size());
        // The mean of energies(160, 167) is (631 + 40) / 639 = 1.0501. A threshold of 1.06 keeps
        // the event, while 1.04 finds none.
        assertEquals(0, EventDetector.findEvents(energies(160, 167), 1.04f, null).size()); // mean 1.0501

        float[] flat = energies();
        Arrays.fill(flat, 160, 168, 1.99f);
        assertEquals(0, EventDetector.findEvents(flat, 1.5f, null).size());
        Arrays.fill(flat, 160, 168, 2f);
        // Bursts at 1.99 on a baseline of 1 give nothing at threshold 1.5; at 2, twice the
        // baseline, they give one event.
        assertEquals(1, EventDetector.findEvents(flat, 1.5f, null).size());

        int[] bursts = new int[120];
        for (int k = 0; k < 60; k++) {
            // Sixty two-frame bursts, from frames 81-82 to 553-554, each ending 0.75 s before the
            // next starts.
            bursts[2 * k] = 81 + 8 * k;
            bursts[2 * k + 1] = 82 + 8 * k;
        }
        assertEquals(0, EventDetector.findEvents(energies(bursts), 3f, null).size());
        // 59 of them pass, then merge into one
        assertEquals(1, EventDetector.findEvents(energies(Arrays.copyOf(bursts, 118)), 3f, null).size());
    }

    @Test
    public void classifierFeaturesFromSpectrumPeakAndEvent() {
        // 300, 320, 600 and 1200 Hz, all at their crest at sample 892307, which is 10000 samples into
        // the first event's 65536 window and 5702 into the second's 131072 window.
        int[] bins = {446, 476, 892, 1784};
        // All four cosines peak at the crest and sum to 10000 there, so the band features are
        // shares of 10000: 4000 + 3000 gives 0.7, 2000 gives 0.2 and 1000 gives 0.1.
        int[] amp = {4000, 3000, 2000, 1000};
        short[] s = new short[44100 * 80];
        for (int t = 0; t < s.length; t++) {
            double v = 0;
            for (int k = 0; k < 4; k++) {
                v += amp[k] * Math.cos(2 * Math.PI * bins[k] * (t - 892307.0) / 65536);
            }
            s[t] = (short) Math.round(v);
        }
        EventDetector shortEvent = new EventDetector();
        shortEvent.start = 20;
        shortEvent.end = 21;
        shortEvent.amplitude = 0.125;
        shortEvent.ratioBefore = 0.5;
        shortEvent.ratioAfter = 0.25;
        EventDetector longEvent = new EventDetector();
        longEvent.start = 30;
        longEvent.end = 32;
        // Feature 29 adds 120 to the event's midpoint: 120 + 20.5 = 140.5 and 120 + 31 = 151.
        new EventClassifier(null).classifyEvents(s, new ArrayList<>(List.of(shortEvent, longEvent)), 120);

        for (EventDetector ev : List.of(shortEvent, longEvent)) {
            float[] f = ev.features;
            assertEquals(30, f.length);
            assertEquals(0.7, f[6], 1e-3); // 300-350 Hz band
            assertEquals(0, f[5] + f[7], 1e-3);
            assertEquals(0.7, f[10], 1e-3); // 0-500 Hz
            assertEquals(0.2, f[11], 1e-3);
            assertEquals(0.1, f[12], 1e-3);
            // The crest of 10000 against full scale, 32768, in decibels.
            assertEquals(20 * Math.log10(32768 / 10000.0), f[20], 1e-4);
            assertEquals(1, f[22], 0); // loud
            // 320 Hz is within 50 Hz of 300 Hz, so the next peak is taken
            assertArrayEquals(new float[]{300, 600, 1200, 1}, Arrays.copyOfRange(f, 23, 27), 0);
        }
        assertArrayEquals(new float[]{0.125f, 10000 / 65536f, 20 * (float) Math.log10(32768 / 10000.0), 1f},
                Arrays.copyOfRange(shortEvent.features, 18, 22), 1e-5f);
        assertArrayEquals(new float[]{0.5f, 0.25f, 140.5f}, Arrays.copyOfRange(shortEvent.features, 27, 30), 0);
        assertEquals(5702 / 131072f, longEvent.features[19], 1e-6);
        // Feature 21 equals the event's length in seconds: 1 for the short event and 2 for the
        // long one.
        assertEquals(2, longEvent.features[21], 0);
        assertEquals(151, longEvent.features[29], 0);

        // 200, 410, 800 counts as harmonic. Swapping in 330 and 660 or 950 does not, and neither
        // do all zeros.
        assertEquals(1, EventClassifier.checkHarmonic(new double[]{200, 410, 800}));
        assertEquals(0, EventClassifier.checkHarmonic(new double[]{200, 330, 660}));
        assertEquals(0, EventClassifier.checkHarmonic(new double[]{200, 400, 950}));
        assertEquals(0, EventClassifier.checkHarmonic(new double[]{0, 0, 0}));
    }

    private static float minuteGrade(double... scores) throws Exception {
        // computeMinuteGrade is private and static. It is fetched by name, opened with
        // setAccessible and invoked with a null receiver on events that carry only scores.
        Method grade = Class.forName("snore.recorder.SnoringRecorder").getDeclaredMethod("computeMinuteGrade", List.class);
        grade.setAccessible(true);
        List<EventDetector> events = new ArrayList<>();
        for (double score : scores) {
            EventDetector event = new EventDetector();
            event.score = score;
            events.add(event);
        }
        return (float) grade.invoke(null, events);
    }

    private static double[] scores(int n, int low) {
        double[] s = new double[n];
        Arrays.fill(s, 0.95);
        // n events scored 0.95, of which the first low events are 0.5 instead.
        Arrays.fill(s, 0, low, 0.5);
        return s;
    }

    @Test
    public void minuteGradeCountsWellScoredEventsFromTenToThirtyElseAveragesScores() throws Exception {
        // Two events grade 0. Three at 0.8 grade 5 times their mean score, which is 4.
        assertEquals(0, minuteGrade(1, 1), 0);
        assertEquals(5 * 2.4f / 3, minuteGrade(0.8, 0.8, 0.8), 1e-5);
        assertEquals(5, minuteGrade(scores(10, 1)), 0);       // 1 low < 2
        assertEquals(5.5f, minuteGrade(scores(12, 1)), 0);    // 12 allow 1 low
        assertEquals(5 * (10 * 0.95f + 1f) / 12, minuteGrade(scores(12, 2)), 1e-5);
        // When lows are few enough, the grade counts events: 10 give 5, 12 give 5.5 and 30 give
        // 10, each event past ten adding 0.25. Two lows among 12, or 31 events, fall back to 5
        // times the mean score.
        assertEquals(10, minuteGrade(scores(30, 5)), 0);
        assertEquals(5 * 0.95f, minuteGrade(scores(31, 0)), 1e-5);
    }
}
