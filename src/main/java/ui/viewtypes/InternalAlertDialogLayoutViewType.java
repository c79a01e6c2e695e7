/*
 * Overrides the LinearLayout parent to report the platform's internal AlertDialogLayout class,
 * looked up by name.
 */
package ui.viewtypes;

public final class InternalAlertDialogLayoutViewType extends LinearLayoutViewType {

    public final Class<?> viewClass36 = lookup.ClassLookup.find("com.android.internal.widget.AlertDialogLayout");

    @Override
    public final Class<?> getViewClass() {
        return viewClass36;
    }
}
