/*
 * Overrides the AppCompatRadioButton parent to report the Material MaterialRadioButton class,
 * looked up by name per instance.
 */
package ui.viewtypes;

public final class MaterialRadioButtonViewType extends AppCompatRadioButtonViewType {

    public final Class<?> viewClass30 = lookup.ClassLookup.find("com.google.android.material.radiobutton.MaterialRadioButton");

    @Override
    public final Class<?> getViewClass() {
        return viewClass30;
    }
}
