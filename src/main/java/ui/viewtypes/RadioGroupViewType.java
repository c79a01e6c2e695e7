/*
 * Overrides the LinearLayout parent to report the framework RadioGroup class, referenced directly,
 * not by name.
 */
package ui.viewtypes;

import android.widget.RadioGroup;

public final class RadioGroupViewType extends LinearLayoutViewType {

    public final Class<?> viewClass7 = RadioGroup.class;

    @Override
    public final Class<?> getViewClass() {
        return viewClass7;
    }
}
