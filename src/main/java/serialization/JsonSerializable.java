package serialization;

/**
 * A value sent over a Flutter channel as the map its serialize() builds.
 */
public interface JsonSerializable {
    JsonBuilder serialize();
}
