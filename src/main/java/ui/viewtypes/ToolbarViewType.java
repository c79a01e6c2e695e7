/*
 * Reports the appcompat Toolbar class, found by name when each instance is constructed.
 */
package ui.viewtypes;

public final class ToolbarViewType extends viewbase.ViewType {

    public final Class<?> viewClass = lookup.ClassLookup.find("androidx.appcompat.widget.Toolbar");

    @Override
    public final Class<?> getViewClass() {
        return viewClass;
    }
}
