/*
 * Open TextViewBase subtype reporting the framework EditText class, referenced directly, not by
 * name.
 */
package ui.viewtypes;

import android.widget.EditText;

public class EditTextViewType extends TextViewBaseViewType {

    public final Class<?> viewClass = EditText.class;

    @Override
    public Class<?> getViewClass() {
        return viewClass;
    }
}
