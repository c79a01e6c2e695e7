/*
 * Reports the Compose material ripple RippleContainer class, found by name when each instance is
 * built.
 */
package ui.viewtypes;

public final class RippleContainerViewType extends viewbase.ViewType {

    public final Class<?> viewClass = lookup.ClassLookup.find("androidx.compose.material.ripple.RippleContainer");

    @Override
    public final Class<?> getViewClass() {
        return viewClass;
    }
}
