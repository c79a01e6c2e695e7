/*
 * Returns TextView as its view class; ButtonBaseViewType and its subclasses replace it.
 */
package ui.viewtypes;

import android.widget.TextView;

public class TextViewBaseViewType extends viewbase.ViewType {

    public final Class<?> viewClass = TextView.class;

    @Override
    public Class<?> getViewClass() {
        return viewClass;
    }
}
