/*
 * Returns RadioButton, in place of CompoundButton, as its view class through getViewClass.
 */
package ui.viewtypes;

import android.widget.RadioButton;

public class RadioButtonBaseViewType extends CompoundButtonViewType {

    public final Class<?> viewClass = RadioButton.class;

    @Override
    public Class<?> getViewClass() {
        return viewClass;
    }
}
