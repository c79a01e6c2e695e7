/*
 * Reports the framework GridView class, referenced directly, as this final view type's class.
 */
package ui.viewtypes;

import android.widget.GridView;

public final class GridViewViewType extends viewbase.ViewType {

    public final Class<?> viewClass = GridView.class;

    @Override
    public final Class<?> getViewClass() {
        return viewClass;
    }
}
