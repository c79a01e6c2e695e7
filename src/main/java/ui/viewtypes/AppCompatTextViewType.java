/*
 * Open TextViewBase subtype that reports the appcompat AppCompatTextView class, resolved by name
 * at construction.
 */
package ui.viewtypes;

public class AppCompatTextViewType extends TextViewBaseViewType {

    public final Class<?> viewClass = lookup.ClassLookup.find("androidx.appcompat.widget.AppCompatTextView");

    @Override
    public Class<?> getViewClass() {
        return viewClass;
    }
}
