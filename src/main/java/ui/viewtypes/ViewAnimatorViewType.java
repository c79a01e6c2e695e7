/*
 * Open FrameLayout subtype reporting the framework ViewAnimator class, referenced directly, not by
 * name.
 */
package ui.viewtypes;

import android.widget.ViewAnimator;

public class ViewAnimatorViewType extends FrameLayoutViewType {

    public final Class<?> viewClass34 = ViewAnimator.class;

    @Override
    public Class<?> getViewClass() {
        return viewClass34;
    }
}
