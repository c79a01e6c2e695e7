/*
 * Open EditText subtype reporting the framework AutoCompleteTextView class, referenced directly
 * rather than by name.
 */
package ui.viewtypes;

import android.widget.AutoCompleteTextView;

public class AutoCompleteTextViewType extends EditTextViewType {

    public final Class<?> viewClass2 = AutoCompleteTextView.class;

    @Override
    public Class<?> getViewClass() {
        return viewClass2;
    }
}
