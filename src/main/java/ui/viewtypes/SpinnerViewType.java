/*
 * Open view type reporting the framework Spinner class, referenced directly, not by name.
 */
package ui.viewtypes;

import android.widget.Spinner;

public class SpinnerViewType extends viewbase.ViewType {

    public final Class<?> viewClass = Spinner.class;

    @Override
    public Class<?> getViewClass() {
        return viewClass;
    }
}
