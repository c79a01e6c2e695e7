/*
 * Reports the platform's internal policy DecorView class, found by name when each instance is
 * constructed.
 */
package ui.viewtypes;

public final class DecorViewViewType extends viewbase.ViewType {

    public final Class<?> viewClass = lookup.ClassLookup.find("com.android.internal.policy.DecorView");

    @Override
    public final Class<?> getViewClass() {
        return viewClass;
    }
}
