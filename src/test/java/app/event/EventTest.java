/*
 * Checks Event's factories. Events compare and hash equal by payload, priority and product data,
 * withHighestPriority sets Priority.HIGHEST, and a null payload throws.
 */
package app.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class EventTest {

    @Test
    public void factoriesMakeEventsEqualByPayloadPriorityAndProductData() {
        assertEquals(Event.withDefaultPriority("a"), Event.withDefaultPriority("a"));
        assertEquals(Event.withDefaultPriority("a").hashCode(), Event.withDefaultPriority("a").hashCode());
        assertNotEquals(Event.withDefaultPriority("a"), Event.withDefaultPriority("b"));
        // The same payload with a different priority gives unequal events.
        assertNotEquals(Event.withDefaultPriority("a"), Event.withHighestPriority("a"));
        assertEquals(Priority.HIGHEST, Event.withHighestPriority("a").getPriority());

        Event<String> withProduct = Event.withProductData("a", ProductData.of(7));
        assertEquals(withProduct, Event.withProductData("a", ProductData.of(7)));
        assertEquals(withProduct.hashCode(), Event.withProductData("a", ProductData.of(7)).hashCode());
        assertNotEquals(withProduct, Event.withProductData("a", ProductData.of(8)));
        // Having product data, against having none, also makes events unequal.
        assertNotEquals(withProduct, Event.withDefaultPriority("a"));
    }

    @Test
    public void nullPayloadIsRefused() {
        // The factory throws NullPointerException instead of making an event.
        assertThrows(NullPointerException.class, () -> Event.withDefaultPriority(null));
    }
}
