/*
 * Overrides the FrameLayout parent to report Snackbar's nested SnackbarLayout class, looked up by
 * name per instance.
 */
package ui.viewtypes;

public final class SnackbarLayoutViewType extends FrameLayoutViewType {

    public final Class<?> viewClass31 = lookup.ClassLookup.find("com.google.android.material.snackbar.Snackbar$SnackbarLayout");

    @Override
    public final Class<?> getViewClass() {
        return viewClass31;
    }
}
