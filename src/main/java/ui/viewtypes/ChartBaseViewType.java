/*
 * Returns the chart class found by name, or null when it cannot be loaded.
 */
package ui.viewtypes;

public class ChartBaseViewType extends viewbase.ViewType {

    public final Class<?> viewClass = lookup.ClassLookup.find("com.github.mikephil.charting.charts.Chart");

    @Override
    public Class<?> getViewClass() {
        return viewClass;
    }
}
