package app.runtime;

import java.util.UUID;

public interface Characteristic {
    UUID getUuid();

    /**
     * Null when the characteristic has no descriptor with this UUID.
     */
    Descriptor getDescriptor(UUID uuid);
}
