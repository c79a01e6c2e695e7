/*
 * Finds sound events in a series of frame energies and annotates them. After the mean and range
 * checks, frames above the threshold give start and end times in seconds within a fixed span.
 * Events are then filtered by duration, merged when close, and dropped unless they stand out from
 * their surroundings. Each remaining event gets an amplitude from the autocorrelation of the
 * energies around it, and instances carry the fields EventClassifier later reads and fills.
 */
package app.model;

import java.util.ArrayList;
import java.util.Arrays;

import app.log.Logger;

public class EventDetector {

    public double start, end;

    /**
     * Mean squared gap between the autocorrelation and a straight line to its first kept peak,
     * times that peak's value; it stays 0 when no peak is found.
     */
    public double amplitude;

    public float[] features;
    public double score;

    //fator de ataque atrás
    public double ratioBefore;
    //fator de ataque a frente
    public double ratioAfter;


    public static ArrayList<EventDetector> findEvents(float[] energies, float threshold, Logger logger) {
        Logger autoLogger = Logger.of(logger);
        autoLogger.debug("Inside find events");
        ArrayList<EventDetector> eventStartEnd = new ArrayList<>();

        //get mean
        float sum = 0;
        for (float value : energies) {
            sum += value;
        }
        float media = sum / energies.length;
        // No events are returned when the threshold does not exceed the mean energy, or when the
        // energies span less than 1.
        if (threshold <= media) {
            autoLogger.info("threshold(" + threshold + ") <= media(" + media + ")");
            return eventStartEnd;
        }
        float maxEnergyValue, minEnergyValue;
        maxEnergyValue = minEnergyValue = energies[0];
        for (float i : energies) {
            if (i < minEnergyValue) {
                minEnergyValue = i;
            }
            if (i > maxEnergyValue) {
                maxEnergyValue = i;
            }
        }
        if (maxEnergyValue - minEnergyValue < 1.0f) {
            autoLogger.info("maxEnergyValue - minEnergyValue < 1");
            return eventStartEnd;
        }

        // copy the energie values for threshold
        float[] eventValue = Arrays.copyOf(energies, energies.length);

        // remove all values less to threshold
        for (int i = 0; i < eventValue.length; i++) {
            // Values equal to the threshold are kept, so only lower frames become the 0 that marks
            // silence.
            if (eventValue[i] < threshold)
                eventValue[i] = 0;
        }

        EventDetector event = null;

        // get the indices of instants that energy is greater than the threshold
        for (int i = 0; i < eventValue.length - 1; i++) {
            double data = i * 0.25 * 0.5;
            // Frame i maps to i * 0.125 s. An event opens at the last silent frame before a rise
            // between 10 and 70 s and closes at the last loud frame before a fall between 10 and
            // 73 s. A rise while an event is open is ignored, and an event still open at the end
            // is dropped.
            if (eventValue[i] == 0 && eventValue[i + 1] != 0 && data >= 10 && data <= 70) {
                if (event == null) {
                    event = new EventDetector();
                    event.start = data;
                }
            }
            if (eventValue[i] != 0 && eventValue[i + 1] == 0 && data >= 10 && data <= 73) {
                if (event != null) {
                    event.end = data;
                    eventStartEnd.add(event);
                    event = null;
                }
            }
        }
        if (eventStartEnd.isEmpty()) {
            autoLogger.info("eventStart or eventEnd empty");
            return eventStartEnd;
        }
        if (eventStartEnd.size() >= 60) {
            autoLogger.info(">60");
            eventStartEnd.clear();
            return eventStartEnd;
        }
        // discard events less the 0.2s and long tan 3.0s
        for (int i = 0; i < eventStartEnd.size(); ) {
            double d = eventStartEnd.get(i).end - eventStartEnd.get(i).start;
            if (d > 3.0 || d < 0.2) {
                eventStartEnd.remove(i);
            } else {
                i++;
            }
        }
        // events less than 1.0s are the same
        for (int i = 0; i < eventStartEnd.size() - 1; ) {
            // A gap under 1 s merges the next event into this one without advancing, so chains of
            // close events collapse; this runs after the duration filter, so a merged event may
            // exceed 3 s.
            if ((eventStartEnd.get(i + 1).start - eventStartEnd.get(i).end) < 1.0) {
                eventStartEnd.get(i).end = eventStartEnd.get(i + 1).end;
                eventStartEnd.remove(i + 1);
            } else {
                i++;
            }
        }
        // Frames per second, taking the series to span 80 s; 639 frames give 7.9875.
        final double deltaIndex = energies.length / 80.0;

        // compare the mean energy of each event with the energy before and after it
        for (int i = 0; i < eventStartEnd.size(); ) {

            double start = eventStartEnd.get(i).start;
            double end = eventStartEnd.get(i).end;

            double saver = start - 2.0;
            int count = 0;
            double sum1 = 0;
            // Mean energy from 2 s to 0.5 s before the event, e.g. start 20 s covers frames 144 to
            // 154; an empty range gives NaN, which makes the removal test below false.
            for (int j = (int) Math.ceil(saver * deltaIndex); j < Math.floor((start - 0.5) * deltaIndex); j++, count++) {
                sum1 += energies[j];
            }
            sum1 /= count;
            saver = start;
            double eventSum = 0;
            count = 0;
            for (int j = (int) Math.ceil(saver * deltaIndex); j < Math.floor(end * deltaIndex); j++, count++) {
                eventSum += energies[j];
            }
            if (eventSum != 0)
                eventSum /= count;

            double sum2 = 0;
            saver = end + 0.5;
            count = 0;
            for (int j = (int) Math.ceil(saver * deltaIndex); j < Math.floor((end + 2.0) * deltaIndex); j++, count++) {
                sum2 += energies[j];
            }
            sum2 /= count;
            if (eventSum != 0) {
                eventStartEnd.get(i).ratioBefore = sum1 / eventSum;
                eventStartEnd.get(i).ratioAfter = sum2 / eventSum;
            }
            // The event is removed when its mean is below 1.1 times both the before and after
            // means.
            if (eventSum < (sum1 * 1.1) && eventSum < (1.1 * sum2)) {
                eventStartEnd.remove(i);
            } else {
                i++;
            }
        }
        ArrayList<Float> signal = new ArrayList<>();
        //STEP 5: compute envelope
        for (int i = 0; i < eventStartEnd.size(); i++) {
            double center = (eventStartEnd.get(i).start + eventStartEnd.get(i).end) / 2;

            int secondsWindow = 10;
            boolean error = true;
            int min = 0, max = 0;

            // Shrinks the ±10 s window by 1 s until its frame range fits, e.g. centre 40 s with
            // 639 frames gives frames 240 to 397.
            while (error) {
                min = (int) (((center - secondsWindow) * energies.length) / 80.0) + 1;
                max = (int) (((center + secondsWindow) * energies.length) / 80.0) - 1;
                if (min >= 0 && max < energies.length) {
                    error = false;
                }
                secondsWindow--;
            }

            signal.clear();
            for (int j = min; j < max; j++) {
                signal.add((float) energies[j]);
            }

            double corr[] = Autocorrelation.normalizedAutocorrelation(signal);

            ArrayList<Peak> peaks = findPeaks(corr);
            for (int j = 0; j < peaks.size(); j++) {
                // Only leading peaks whose lag is under one twenty-first of the correlation length
                // are dropped; the first peak past that stops the loop.
                int rate = peaks.get(j).index * 21 / corr.length;
                if (rate < 1) {
                    peaks.remove(j--);
                    continue;
                }
                break;
            }
            try {
                // Line from (0, 1) to (index-1, peak value); with no peaks, get(0) throws and the
                // catch leaves amplitude at 0.
                double slope = (1 - peaks.get(0).value) / (0 - (peaks.get(0).index - 1));
                double line[] = new double[peaks.get(0).index];
                for (int j = 0; j < line.length; j++) {
                    line[j] = slope * j + 1;
                }
                double sumS = 0;
                for (int j = 0; j < peaks.get(0).index; j++) {
                    sumS += Math.pow(line[j] - corr[j], 2);
                }
                sumS = sumS / peaks.get(0).index;
                eventStartEnd.get(i).amplitude = sumS * peaks.get(0).value;
            } catch (Exception ignore) {
            }
        }
        return eventStartEnd;
    }

    public static ArrayList<Peak> findPeaks(double[] corr) {
        ArrayList<Peak> peaks = new ArrayList<>();
        // Strict local maxima above 0.1 with endpoints excluded, so flat tops are not reported.
        for (int i = 1; i < corr.length - 1; i++) {
            if (corr[i] > corr[i - 1] && corr[i] > corr[i + 1] && corr[i] > 0.1) {
                peaks.add(new Peak(i, corr[i]));
            }
        }
        return peaks;
    }

    public static class Peak {
        /*
            Local_maximos salvaguarda posição dos locais de máximo
        */
        public int index;
        public double value;

        public Peak(int index, double value) {
            this.index = index;
            this.value = value;
        }
    }
}
