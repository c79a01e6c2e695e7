/*
 * An immutable holder of one boolean that is compared by value; of creates a new instance on every
 * call, with no caching.
 */
package values.file;

public final class BooleanValue implements Value {
    public final boolean value;

    public BooleanValue(boolean value) {
        this.value = value;
    }

    public static final BooleanValue of(boolean value) {
        return new BooleanValue(value);
    }

    public static boolean identity(boolean value) {
        return value;
    }

    public final boolean getValue() {
        return value;
    }

    @Override
    public final boolean equals(Object other) {
        boolean value = this.value;
        // Only another BooleanValue can be equal.
        return other instanceof BooleanValue &&
            value == ((BooleanValue) other).value;
    }

    @Override
    public final int hashCode() {
        int value = this.value ? 1 : 0;
        // Gives 1 for true and 0 for false, matching equals.
        return value != 0 ? 1 : value;
    }

    @Override
    public final String toString() {
        return "BooleanValue(value=" + value + ")";
    }
}
