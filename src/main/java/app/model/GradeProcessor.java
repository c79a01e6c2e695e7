package app.model;

import java.util.ArrayList;

import app.log.Logger;

/**
 * Grades one 80 s buffer: energies, events found above the threshold, then their features and
 * scores.
 */
public class GradeProcessor {
    private final Logger logger;
    private final EnergyAnalyzer energyAnalyzer = new EnergyAnalyzer();
    private final EventClassifier classifier;

    public GradeProcessor(Logger log) {
        this.logger = Logger.of(log);
        this.classifier = new EventClassifier(logger);
    }

    /**
     * The threshold lies halfway between the mean and the highest energy. initial is the buffer
     * start in seconds.
     */
    public ArrayList<EventDetector> process(short[] samples, float initial) {
        energyAnalyzer.computeEnergies(samples);
        final float[] energies = energyAnalyzer.energies;
        float sum = 0, max = energies[0];
        for (float value : energies) {
            sum += value;
            max = Math.max(max, value);
        }
        final float threshold = (sum / energies.length + max) / 2;
        final ArrayList<EventDetector> events = EventDetector.findEvents(energies, threshold, logger);
        classifier.classifyEvents(samples, events, initial);
        return events;
    }
}
