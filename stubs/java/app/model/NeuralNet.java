// Stand-in for the trained snoring scorer (its weights can't be had): a plain logistic score.
package app.model;

/**
 * Stand-in for the trained snoring scorer, whose weights can't be had: a plain logistic score
 * that rises with the share of the spectrum below 500 Hz, a harmonic pattern and a length
 * between 0.5 and 2.5 s.
 */
public class NeuralNet {
    public static double predict(float[] features) {
        double x = 4 * features[EventClassifier.spectralBandStart] - 2
                + features[EventClassifier.harmonicPattern];
        double d = features[EventClassifier.duration];
        if (d >= 0.5 && d <= 2.5) {
            x += 1;
        }
        return 1 / (1 + Math.exp(-x));
    }
}
