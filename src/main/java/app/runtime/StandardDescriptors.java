package app.runtime;

import java.util.UUID;

public final class StandardDescriptors {
    /**
     * Client characteristic configuration descriptor, written to turn notifications on.
     */
    public static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");

    private StandardDescriptors() {
    }
}
