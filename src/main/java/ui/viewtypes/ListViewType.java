/*
 * Returns ListView as its view class, set in a final field.
 */
package ui.viewtypes;

import android.widget.ListView;

public class ListViewType extends viewbase.ViewType {

    public final Class<?> viewClass = ListView.class;

    @Override
    public Class<?> getViewClass() {
        return viewClass;
    }
}
