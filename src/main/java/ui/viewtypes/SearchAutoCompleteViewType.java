/*
 * Overrides the AppCompatAutoCompleteTextView parent to report appcompat SearchView's nested
 * SearchAutoComplete class, looked up by name.
 */
package ui.viewtypes;

public final class SearchAutoCompleteViewType extends AppCompatAutoCompleteTextViewType {

    public final Class<?> viewClass33 = lookup.ClassLookup.find("androidx.appcompat.widget.SearchView$SearchAutoComplete");

    @Override
    public final Class<?> getViewClass() {
        return viewClass33;
    }
}
