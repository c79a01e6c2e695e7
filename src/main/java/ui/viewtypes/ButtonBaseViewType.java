/*
 * Returns Button through its own viewClass field, which hides the field of the same name in
 * TextViewBaseViewType.
 */
package ui.viewtypes;

import android.widget.Button;

public class ButtonBaseViewType extends TextViewBaseViewType {

    public final Class<?> viewClass = Button.class;

    @Override
    public Class<?> getViewClass() {
        return viewClass;
    }
}
