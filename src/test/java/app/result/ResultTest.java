/*
 * Checks how Result exposes failures as Throwables and that its three-argument constructor,
 * reached by reflection, refuses a value and an error together.
 */
package app.result;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import org.junit.Test;

public class ResultTest {

    @Test
    public void errorsComeBackAsThrowables() {
        IllegalStateException failure = new IllegalStateException("x");
        assertSame(failure, Result.failure(failure).getError());
        // A Throwable error comes back as the very same instance, while any other error object,
        // here a string, is wrapped in a ResultException that keeps it in payload.
        Throwable wrapped = Result.failure("code 7").getError();
        assertTrue(wrapped instanceof ResultException);
        assertEquals("code 7", ((ResultException) wrapped).payload);
        assertThrows(IllegalStateException.class, () -> Result.success(1).getError());
        assertThrows(IllegalStateException.class, () -> Result.emptySuccess().getError());
    }

    @Test
    public void valueAndErrorTogetherAreRefused() throws Exception {
        Constructor<?> constructor = Result.class.getDeclaredConstructor(boolean.class, Object.class, Object.class);
        constructor.setAccessible(true);
        // Reflection reports the constructor's exception as the cause of an
        // InvocationTargetException, so the cause's exact class is what must be
        // IllegalArgumentException.
        InvocationTargetException thrown = assertThrows(InvocationTargetException.class,
                () -> constructor.newInstance(true, 1, "error"));
        assertEquals(IllegalArgumentException.class, thrown.getCause().getClass());
    }
}
