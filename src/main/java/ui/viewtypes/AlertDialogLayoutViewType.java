/*
 * Overrides the LinearLayoutCompat parent to report the appcompat AlertDialogLayout class, looked
 * up by name.
 */
package ui.viewtypes;

public final class AlertDialogLayoutViewType extends LinearLayoutCompatViewType {

    public final Class<?> viewClass17 = lookup.ClassLookup.find("androidx.appcompat.widget.AlertDialogLayout");

    @Override
    public final Class<?> getViewClass() {
        return viewClass17;
    }
}
