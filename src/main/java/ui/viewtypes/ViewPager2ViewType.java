/*
 * Reports the androidx ViewPager2 class, found by name when each instance is constructed.
 */
package ui.viewtypes;

public final class ViewPager2ViewType extends viewbase.ViewType {

    public final Class<?> viewClass = lookup.ClassLookup.find("androidx.viewpager2.widget.ViewPager2");

    @Override
    public final Class<?> getViewClass() {
        return viewClass;
    }
}
