/*
 * Open subtype of the bar-line chart type, reporting the charting library's BarChart class by
 * name.
 */
package ui.viewtypes;

public class BarChartViewType extends BarLineChartBaseViewType {

    public final Class<?> viewClass20 = lookup.ClassLookup.find("com.github.mikephil.charting.charts.BarChart");

    @Override
    public Class<?> getViewClass() {
        return viewClass20;
    }
}
