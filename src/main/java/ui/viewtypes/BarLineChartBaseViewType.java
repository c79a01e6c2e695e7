/*
 * Open ChartBase subtype reporting the charting library's BarLineChartBase class, resolved by name
 * at construction.
 */
package ui.viewtypes;

public class BarLineChartBaseViewType extends ChartBaseViewType {

    public final Class<?> viewClass = lookup.ClassLookup.find("com.github.mikephil.charting.charts.BarLineChartBase");

    @Override
    public Class<?> getViewClass() {
        return viewClass;
    }
}
