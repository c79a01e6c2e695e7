/*
 * Final fields of one device's latest advertisement; data keeps the array it is given, not a copy.
 */
package app.scan;

/**
 * The latest advertisement seen from one device.
 */
public class ScanRecord {
    public final String id;
    public final String name;
    public final int rssi;
    public final byte[] data;

    public ScanRecord(String id, String name, int rssi, byte[] data) {
        this.id = id;
        this.name = name;
        this.rssi = rssi;
        this.data = data;
    }
}
