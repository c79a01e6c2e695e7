package serialization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A map of message fields in the order they are put; Flutter's codec sends it as a map. Nested
 * serializables become maps, lists of them lists of maps.
 */
public class JsonBuilder extends LinkedHashMap<String, Object> {

    public JsonBuilder put(String key, Object value) {
        super.put(key, value instanceof JsonSerializable ? ((JsonSerializable) value).serialize() : value);
        return this;
    }

    public JsonBuilder putIf(String key, Object value, boolean condition) {
        return condition ? put(key, value) : this;
    }

    public static JsonBuilder fromMap(Map<String, ? extends JsonSerializable> map) {
        JsonBuilder builder = new JsonBuilder();
        for (Map.Entry<String, ? extends JsonSerializable> entry : map.entrySet()) {
            builder.put(entry.getKey(), entry.getValue());
        }
        return builder;
    }

    public static List<JsonBuilder> encodeList(List<? extends JsonSerializable> list) {
        List<JsonBuilder> result = new ArrayList<>();
        for (JsonSerializable item : list) {
            result.add(item.serialize());
        }
        return result;
    }
}
