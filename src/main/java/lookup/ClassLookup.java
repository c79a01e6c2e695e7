package lookup;

/**
 * Finds a class by name, for view classes that are only there when their library is.
 */
public final class ClassLookup {
    private ClassLookup() {
    }

    /** The class named, without initialising it, or null when it isn't there. */
    public static Class<?> find(String className) {
        try {
            return Class.forName(className, false, ClassLookup.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }
}
