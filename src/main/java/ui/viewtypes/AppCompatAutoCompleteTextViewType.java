/*
 * Open AutoCompleteTextView subtype reporting the appcompat AppCompatAutoCompleteTextView class,
 * resolved by name at construction.
 */
package ui.viewtypes;

public class AppCompatAutoCompleteTextViewType extends AutoCompleteTextViewType {

    public final Class<?> viewClass5 = lookup.ClassLookup.find("androidx.appcompat.widget.AppCompatAutoCompleteTextView");

    @Override
    public Class<?> getViewClass() {
        return viewClass5;
    }
}
