/*
 * Returns ImageButton through a field that hides ImageViewBaseViewType's field of the same name.
 */
package ui.viewtypes;

import android.widget.ImageButton;

public class ImageButtonBaseViewType extends ImageViewBaseViewType {

    public final Class<?> viewClass = ImageButton.class;

    @Override
    public Class<?> getViewClass() {
        return viewClass;
    }
}
