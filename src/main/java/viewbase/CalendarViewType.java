/*
 * Ties this view type to Android's CalendarView class, which getViewClass returns.
 */
package viewbase;

import android.widget.CalendarView;

public class CalendarViewType extends ViewType {

    public final Class<?> viewClass = CalendarView.class;

    @Override
    public Class<?> getViewClass() {
        return viewClass;
    }
}
