/*
 * Overrides the CheckedTextView parent to report the appcompat AppCompatCheckedTextView class,
 * looked up by name.
 */
package ui.viewtypes;

public final class AppCompatCheckedTextViewType extends CheckedTextViewType {

    public final Class<?> viewClass13 = lookup.ClassLookup.find("androidx.appcompat.widget.AppCompatCheckedTextView");

    @Override
    public final Class<?> getViewClass() {
        return viewClass13;
    }
}
