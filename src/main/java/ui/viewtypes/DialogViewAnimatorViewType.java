/*
 * Overrides the ViewAnimator parent to report the platform's internal DialogViewAnimator class,
 * looked up by name.
 */
package ui.viewtypes;

public final class DialogViewAnimatorViewType extends ViewAnimatorViewType {

    public final Class<?> viewClass35 = lookup.ClassLookup.find("com.android.internal.widget.DialogViewAnimator");

    @Override
    public final Class<?> getViewClass() {
        return viewClass35;
    }
}
