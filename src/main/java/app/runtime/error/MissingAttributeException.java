package app.runtime.error;

import java.util.UUID;

/**
 * A service, characteristic or descriptor the device does not offer.
 */
public class MissingAttributeException extends Exception {
    public final UUID uuid;

    public MissingAttributeException(UUID uuid, String name) {
        super("Missing " + name + " (" + uuid + ")");
        this.uuid = uuid;
    }
}
