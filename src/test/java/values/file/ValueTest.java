/*
 * Checks that the value wrappers compare by kind and content and print as "Name(value=…)". It also
 * checks how TextWriter.TextWriterDefaults treats a bit mask of omitted arguments together with a
 * trailing argument that must be null.
 */
package values.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import org.junit.Test;

public class ValueTest {

    @Test
    public void valuesAreEqualByKindAndContent() {
        assertEquals(IntValue.of(3), IntValue.of(3));
        assertEquals(IntValue.of(3).hashCode(), IntValue.of(3).hashCode());
        assertNotEquals(IntValue.of(3), IntValue.of(4));
        // The same number in another wrapper kind is not equal.
        assertNotEquals(IntValue.of(3), LongValue.of(3));
        assertEquals(LongValue.of(5L), LongValue.of(5L));
        assertEquals(FloatValue.of(1.5f), FloatValue.of(1.5f));
        assertNotEquals(FloatValue.of(1.5f), FloatValue.of(2.5f));
        assertEquals(BooleanValue.of(true), BooleanValue.of(true));
        assertNotEquals(BooleanValue.of(true), BooleanValue.of(false));
        assertEquals("IntValue(value=3)", IntValue.of(3).toString());
        assertEquals("BooleanValue(value=true)", BooleanValue.of(true).toString());
    }

    @Test
    public void writeTextDefaultsAtomicToFalseWhenOmitted() {
        boolean[] atomicSeen = new boolean[1];
        // The lambda writer only records the atomic flag it receives and reports success.
        TextWriter writer = (file, value, atomic) -> {
            atomicSeen[0] = atomic;
            return true;
        };
        File file = new File("x");
        // Bit 0b100 marks the third argument as omitted, so the default false replaces the true
        // that was passed.
        assertTrue(TextWriter.TextWriterDefaults.writeTextWithDefaults(writer, file, "v", true, 0b100, null));
        assertFalse(atomicSeen[0]);
        // With mask 0 the passed true goes through unchanged.
        TextWriter.TextWriterDefaults.writeTextWithDefaults(writer, file, "v", true, 0, null);
        assertTrue(atomicSeen[0]);
        // A non-null last argument is refused with UnsupportedOperationException.
        assertThrows(UnsupportedOperationException.class,
                () -> TextWriter.TextWriterDefaults.writeTextWithDefaults(writer, file, "v", true, 0, new Object()));
    }
}
