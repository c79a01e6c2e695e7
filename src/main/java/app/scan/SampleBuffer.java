package app.scan;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Collects scan samples, one record per device id in the order the devices were first seen; a
 * later sample of a device replaces its record.
 */
public class SampleBuffer {
    private final LinkedHashMap<String, ScanRecord> records;

    public SampleBuffer(int initialCapacity) {
        records = new LinkedHashMap<>(initialCapacity);
    }

    public void add(String id, String name, int rssi, byte[] data) {
        records.put(id, new ScanRecord(id, name, rssi, data));
    }

    public List<ScanRecord> records() {
        return new ArrayList<>(records.values());
    }
}
