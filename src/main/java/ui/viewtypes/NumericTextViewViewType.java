/*
 * Overrides the TextViewBase parent to report the platform's internal NumericTextView class,
 * looked up by name.
 */
package ui.viewtypes;

public final class NumericTextViewViewType extends TextViewBaseViewType {

    public final Class<?> viewClass = lookup.ClassLookup.find("com.android.internal.widget.NumericTextView");

    @Override
    public final Class<?> getViewClass() {
        return viewClass;
    }
}
