/*
 * Open EditText subtype that reports the appcompat AppCompatEditText class, resolved by name at
 * construction.
 */
package ui.viewtypes;

public class AppCompatEditTextViewType extends EditTextViewType {

    public final Class<?> viewClass28 = lookup.ClassLookup.find("androidx.appcompat.widget.AppCompatEditText");

    @Override
    public Class<?> getViewClass() {
        return viewClass28;
    }
}
