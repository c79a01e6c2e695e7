/*
 * Checks PersistedEvent's value behaviour and that the context-based factories compute their value
 * on every call instead of caching it. The first test covers equals, hashCode, toString and the
 * null checks of the constructor. The second counts package-name requests on a wrapped Context and
 * compares successive Components from ComponentFactory.
 */
package app.transport.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.content.ContextWrapper;

import org.junit.Test;

import com.google.android.datatransport.runtime.EventInternal;
import com.google.android.datatransport.runtime.TransportContext;

public class StorageTest {

    @Test
    public void persistedEventIsEqualOverIdContextAndEvent() {
        TransportContext context = new TransportContext();
        EventInternal event = new EventInternal();
        PersistedEvent a = new PersistedEvent(7, context, event);
        // Equality covers all three fields: changing the id, the context instance or the event
        // instance each makes the events unequal.
        assertEquals(a, new PersistedEvent(7, context, event));
        assertEquals(a.hashCode(), new PersistedEvent(7, context, event).hashCode());
        assertNotEquals(a, new PersistedEvent(8, context, event));
        assertNotEquals(a, new PersistedEvent(7, new TransportContext(), event));
        assertNotEquals(a, new PersistedEvent(7, context, new EventInternal()));
        assertEquals("PersistedEvent{id=7, transportContext=" + context + ", event=" + event + "}", a.toString());

        // A null context or event is refused at construction with NullPointerException rather than
        // later.
        assertThrows(NullPointerException.class, () -> new PersistedEvent(7, null, event));
        assertThrows(NullPointerException.class, () -> new PersistedEvent(7, context, null));
    }

    @Test
    public void factoriesAskTheModuleOnEveryCall() {
        int[] asked = {0};
        Context context = new ContextWrapper(null) {
            @Override
            public String getPackageName() {
                // Each request increments the counter, so pkg1 followed by pkg2 shows the factory
                // asks the Context on every get.
                return "pkg" + ++asked[0];
            }
        };
        ContextPackageNameFactory names = ContextPackageNameFactory.create(() -> context);
        assertEquals("pkg1", names.get());
        assertEquals("pkg2", names.get());

        assertEquals("com.sollavia.appexam", PackageNameFactory.getInstance().get());

        Component component = ComponentFactory.getInstance().get();
        // Two gets from the same factory instance return different Component objects, so a new one
        // is built each time.
        assertNotSame(component, ComponentFactory.getInstance().get());
    }
}
