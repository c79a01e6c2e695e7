package app.runtime;

import java.util.UUID;

public interface Service {
    UUID getUuid();

    /**
     * Null when the service has no characteristic with this UUID.
     */
    Characteristic getCharacteristic(UUID uuid);
}
