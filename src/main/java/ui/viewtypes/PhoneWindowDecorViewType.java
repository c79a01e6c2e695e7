/*
 * Overrides the FrameLayout parent to report the internal PhoneWindow$DecorView nested class,
 * looked up by name.
 */
package ui.viewtypes;

public final class PhoneWindowDecorViewType extends FrameLayoutViewType {

    public final Class<?> viewClass38 = lookup.ClassLookup.find("com.android.internal.policy.impl.PhoneWindow$DecorView");

    @Override
    public final Class<?> getViewClass() {
        return viewClass38;
    }
}
