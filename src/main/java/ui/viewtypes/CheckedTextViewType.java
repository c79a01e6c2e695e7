/*
 * Open TextViewBase subtype reporting the framework CheckedTextView class, referenced directly,
 * not by name.
 */
package ui.viewtypes;

import android.widget.CheckedTextView;

public class CheckedTextViewType extends TextViewBaseViewType {

    public final Class<?> viewClass = CheckedTextView.class;

    @Override
    public Class<?> getViewClass() {
        return viewClass;
    }
}
