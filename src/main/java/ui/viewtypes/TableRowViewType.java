/*
 * Overrides the LinearLayout parent to report the framework TableRow class, referenced directly.
 */
package ui.viewtypes;

import android.widget.TableRow;

public final class TableRowViewType extends LinearLayoutViewType {

    public final Class<?> viewClass26 = TableRow.class;

    @Override
    public final Class<?> getViewClass() {
        return viewClass26;
    }
}
