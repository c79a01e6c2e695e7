/*
 * Overrides the FrameLayout parent to report the androidx PercentFrameLayout class, looked up by
 * name.
 */
package ui.viewtypes;

public final class PercentFrameLayoutViewType extends FrameLayoutViewType {

    public final Class<?> viewClass23 = lookup.ClassLookup.find("androidx.percentlayout.widget.PercentFrameLayout");

    @Override
    public final Class<?> getViewClass() {
        return viewClass23;
    }
}
