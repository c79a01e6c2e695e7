/*
 * Overrides the RatingBarBase parent to report the appcompat AppCompatRatingBar class, looked up
 * by name.
 */
package ui.viewtypes;

public final class AppCompatRatingBarViewType extends RatingBarBaseViewType {

    public final Class<?> viewClass = lookup.ClassLookup.find("androidx.appcompat.widget.AppCompatRatingBar");

    @Override
    public final Class<?> getViewClass() {
        return viewClass;
    }
}
