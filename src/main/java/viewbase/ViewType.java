package viewbase;

/**
 * A kind of view: names the Android view class it stands for (null when that class isn't there).
 */
public abstract class ViewType {
    public abstract Class<?> getViewClass();
}
