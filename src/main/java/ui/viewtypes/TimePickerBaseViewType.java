/*
 * Returns RelativeLayout as its view class, set in a final field.
 */
package ui.viewtypes;

import android.widget.RelativeLayout;

public class TimePickerBaseViewType extends viewbase.ViewType {

    public final Class<?> viewClass = RelativeLayout.class;

    @Override
    public Class<?> getViewClass() {
        return viewClass;
    }
}
