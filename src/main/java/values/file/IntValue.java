/*
 * An immutable holder of one int that is compared by value through equals and hashCode; of creates
 * a new instance on every call, with no caching.
 */
package values.file;

public final class IntValue implements Value {
    public final int value;

    public IntValue(int value) {
        this.value = value;
    }

    public static final IntValue of(int value) {
        return new IntValue(value);
    }

    public static int identity(int value) {
        return value;
    }

    public final int getValue() {
        return value;
    }

    @Override
    public final boolean equals(Object other) {
        int value = this.value;
        // Only another IntValue can be equal, so IntValue(1) never equals LongValue(1).
        return other instanceof IntValue &&
            value == ((IntValue) other).value;
    }

    @Override
    public final int hashCode() {
        return Integer.hashCode(value);
    }

    @Override
    public final String toString() {
        return "IntValue(value=" + value + ")";
    }
}
