/*
 * Open view type reporting the framework FrameLayout class, referenced directly, not by name.
 */
package ui.viewtypes;

import android.widget.FrameLayout;

public class FrameLayoutViewType extends viewbase.ViewType {

    public final Class<?> viewClass = FrameLayout.class;

    @Override
    public Class<?> getViewClass() {
        return viewClass;
    }
}
