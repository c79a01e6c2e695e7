/*
 * Fills 639 log energies from 16-bit samples: window i starts at floor(5512.5 * i) and averages
 * 11025 squared samples, so the input needs at least 3528000 samples.
 */
package app.model;

public class EnergyAnalyzer {
    public final float[] energies;

    public EnergyAnalyzer() {
        energies = new float[639];
    }

    public void computeEnergies(short[] msignal) {

        for (int i = 0; i < energies.length; i++) {
            int index = (int) (44100 * 0.25 * 0.5 * i);
            float sum = 0;
            for (int j = 0; j < 11025; j++) {
                sum += msignal[index + j] * msignal[index + j];
            }
            sum /= 11025;
            energies[i] = (float) Math.log10((int) sum + 1);
        }
    }
}
