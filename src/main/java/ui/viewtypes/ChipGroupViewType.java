/*
 * Overrides the FlowLayout parent to report the Material ChipGroup class, looked up by name.
 */
package ui.viewtypes;

public final class ChipGroupViewType extends FlowLayoutViewType {

    public final Class<?> viewClass4 = lookup.ClassLookup.find("com.google.android.material.chip.ChipGroup");

    @Override
    public final Class<?> getViewClass() {
        return viewClass4;
    }
}
