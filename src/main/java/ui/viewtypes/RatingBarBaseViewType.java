/*
 * getViewClass returns RatingBar, but the viewClass field read through a ProgressBarBaseViewType
 * reference is ProgressBar.
 */
package ui.viewtypes;

import android.widget.RatingBar;

public class RatingBarBaseViewType extends ProgressBarBaseViewType {

    public final Class<?> viewClass = RatingBar.class;

    @Override
    public Class<?> getViewClass() {
        return viewClass;
    }
}
