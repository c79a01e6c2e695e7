/*
 * Overrides the ProgressBarBase parent to report the androidx core ContentLoadingProgressBar
 * class, looked up by name.
 */
package ui.viewtypes;

public final class ContentLoadingProgressBarViewType extends ProgressBarBaseViewType {

    public final Class<?> viewClass = lookup.ClassLookup.find("androidx.core.widget.ContentLoadingProgressBar");

    @Override
    public final Class<?> getViewClass() {
        return viewClass;
    }
}
