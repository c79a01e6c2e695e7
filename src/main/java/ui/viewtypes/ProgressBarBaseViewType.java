/*
 * Returns ProgressBar as its view class; RatingBarBaseViewType replaces it with RatingBar.
 */
package ui.viewtypes;

import android.widget.ProgressBar;

public class ProgressBarBaseViewType extends viewbase.ViewType {

    public final Class<?> viewClass = ProgressBar.class;

    @Override
    public Class<?> getViewClass() {
        return viewClass;
    }
}
