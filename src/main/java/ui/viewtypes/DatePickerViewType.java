/*
 * Overrides the FrameLayout parent to report the framework DatePicker class, referenced directly,
 * not by name.
 */
package ui.viewtypes;

import android.widget.DatePicker;

public final class DatePickerViewType extends FrameLayoutViewType {

    public final Class<?> viewClass11 = DatePicker.class;

    @Override
    public final Class<?> getViewClass() {
        return viewClass11;
    }
}
