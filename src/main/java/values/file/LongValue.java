/*
 * An immutable holder of one long that is compared by value through equals and hashCode; of
 * creates a new instance on every call, with no caching.
 */
package values.file;

public final class LongValue implements Value {
    public final long value;

    public LongValue(long value) {
        this.value = value;
    }

    public static final LongValue of(long value) {
        return new LongValue(value);
    }

    public static long identity(long value) {
        return value;
    }

    public final long getValue() {
        return value;
    }

    @Override
    public final boolean equals(Object other) {
        long value = this.value;
        return other instanceof LongValue &&
            value == ((LongValue) other).value;
    }

    @Override
    public final int hashCode() {
        // Long.hashCode folds the high and low 32 bits together with XOR.
        return Long.hashCode(value);
    }

    @Override
    public final String toString() {
        return "LongValue(value=" + value + ")";
    }
}
