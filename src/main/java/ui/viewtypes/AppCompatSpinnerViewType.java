/*
 * Overrides the Spinner parent to report the appcompat AppCompatSpinner class, looked up by name.
 */
package ui.viewtypes;

public final class AppCompatSpinnerViewType extends SpinnerViewType {

    public final Class<?> viewClass6 = lookup.ClassLookup.find("androidx.appcompat.widget.AppCompatSpinner");

    @Override
    public final Class<?> getViewClass() {
        return viewClass6;
    }
}
