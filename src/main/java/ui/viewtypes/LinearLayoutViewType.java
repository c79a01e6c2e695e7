/*
 * Open view type reporting the framework LinearLayout class, referenced directly, not by name.
 */
package ui.viewtypes;

import android.widget.LinearLayout;

public class LinearLayoutViewType extends viewbase.ViewType {

    public final Class<?> viewClass = LinearLayout.class;

    @Override
    public Class<?> getViewClass() {
        return viewClass;
    }
}
