/*
 * Open CompoundButton subtype reporting the framework CheckBox class, referenced directly, not by
 * name.
 */
package ui.viewtypes;

import android.widget.CheckBox;

public class CheckBoxViewType extends CompoundButtonViewType {

    public final Class<?> viewClass = CheckBox.class;

    @Override
    public Class<?> getViewClass() {
        return viewClass;
    }
}
