/*
 * Overrides the AppCompatTextView parent to report the appcompat DialogTitle class, looked up by
 * name.
 */
package ui.viewtypes;

public final class DialogTitleViewType extends AppCompatTextViewType {

    public final Class<?> viewClass19 = lookup.ClassLookup.find("androidx.appcompat.widget.DialogTitle");

    @Override
    public final Class<?> getViewClass() {
        return viewClass19;
    }
}
