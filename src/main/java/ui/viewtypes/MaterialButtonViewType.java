/*
 * Overrides the AppCompatButton parent to report the Material MaterialButton class, looked up by
 * name.
 */
package ui.viewtypes;

public final class MaterialButtonViewType extends AppCompatButtonViewType {

    public final Class<?> viewClass24 = lookup.ClassLookup.find("com.google.android.material.button.MaterialButton");

    @Override
    public final Class<?> getViewClass() {
        return viewClass24;
    }
}
