/*
 * Overrides the LinearLayout parent to report the framework TableLayout class, referenced
 * directly, not by name.
 */
package ui.viewtypes;

import android.widget.TableLayout;

public final class TableLayoutViewType extends LinearLayoutViewType {

    public final Class<?> viewClass9 = TableLayout.class;

    @Override
    public final Class<?> getViewClass() {
        return viewClass9;
    }
}
