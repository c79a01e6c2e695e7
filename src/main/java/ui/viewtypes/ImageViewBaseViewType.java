/*
 * Returns ImageView as its view class; ImageButtonBaseViewType replaces it.
 */
package ui.viewtypes;

import android.widget.ImageView;

public class ImageViewBaseViewType extends viewbase.ViewType {

    public final Class<?> viewClass = ImageView.class;

    @Override
    public Class<?> getViewClass() {
        return viewClass;
    }
}
