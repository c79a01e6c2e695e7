/*
 * An immutable holder of one float that is compared by value; of creates a new instance on every
 * call.
 */
package values.file;

public final class FloatValue implements Value {
    public final float value;

    public FloatValue(float value) {
        this.value = value;
    }

    public static final FloatValue of(float value) {
        return new FloatValue(value);
    }

    public static float identity(float value) {
        return value;
    }

    public final float getValue() {
        return value;
    }

    @Override
    public final boolean equals(Object other) {
        float value = this.value;
        // Float.compare makes NaN equal to NaN and 0.0f unequal to -0.0f, which stays consistent
        // with Float.hashCode.
        return other instanceof FloatValue &&
            Float.compare(value, ((FloatValue) other).value) == 0;
    }

    @Override
    public final int hashCode() {
        return Float.hashCode(value);
    }

    @Override
    public final String toString() {
        return "FloatValue(value=" + value + ")";
    }
}
