/*
 * Identifies a GATT descriptor by its UUID, for writeDescriptor.
 */
package app.runtime;

import java.util.UUID;

public interface Descriptor {
    UUID getUuid();
}
