/*
 * Returns CompoundButton as its view class, in place of its parent's Button.
 */
package ui.viewtypes;

import android.widget.CompoundButton;

public class CompoundButtonViewType extends ButtonBaseViewType {

    public final Class<?> viewClass = CompoundButton.class;

    @Override
    public Class<?> getViewClass() {
        return viewClass;
    }
}
