/*
 * Overrides the LinearLayout parent to report the Material SnackbarContentLayout class, looked up
 * by name per instance.
 */
package ui.viewtypes;

public final class SnackbarContentLayoutViewType extends LinearLayoutViewType {

    public final Class<?> viewClass15 = lookup.ClassLookup.find("com.google.android.material.snackbar.SnackbarContentLayout");

    @Override
    public final Class<?> getViewClass() {
        return viewClass15;
    }
}
