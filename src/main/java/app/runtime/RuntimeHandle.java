package app.runtime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import app.result.Result;
import app.result.ResultCallback;

/**
 * A connection to one GATT device. Implementations do the GATT work and report through
 * onConnected, onClosed and dispatchNotification.
 */
public abstract class RuntimeHandle {

    public interface NotificationListener {
        void onNotification(Characteristic characteristic, byte[] value);
    }

    private final HashMap<UUID, Characteristic> notifyingCharacteristics = new HashMap<>();
    private final HashMap<UUID, NotificationListener> notificationListeners = new HashMap<>();
    private final ArrayList<NotificationListener> listeners = new ArrayList<>();
    private Runnable onConnected;
    private ResultCallback<Void> onClosed;

    /**
     * Connects to the address; a timeout of zero or less means none.
     */
    public abstract void open(String address, int timeout);

    public abstract void close();

    public abstract Service getService(UUID uuid);

    public abstract void readCharacteristic(Characteristic characteristic, ResultCallback<byte[]> callback);

    public abstract void writeCharacteristic(Characteristic characteristic, byte[] value, ResultCallback<Void> callback);

    public abstract void writeDescriptor(Descriptor descriptor, byte[] value, ResultCallback<Void> callback);

    /**
     * Completes after every operation queued before it.
     */
    public abstract void ping(ResultCallback<Void> callback);

    /**
     * Notifications of the characteristic go to the listener, replacing any earlier one.
     */
    public void enableNotification(Characteristic characteristic, NotificationListener listener) {
        notifyingCharacteristics.put(characteristic.getUuid(), characteristic);
        notificationListeners.put(characteristic.getUuid(), listener);
    }

    /**
     * The listener is told of the notifications of every characteristic.
     */
    public void registerListener(NotificationListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void setOnConnected(Runnable onConnected) {
        this.onConnected = onConnected;
    }

    public void setOnClosed(ResultCallback<Void> onClosed) {
        this.onClosed = onClosed;
    }

    protected void onConnected() {
        Runnable callback = onConnected;
        if (callback != null) {
            callback.run();
        }
    }

    protected void onClosed(Result<Void> result) {
        ResultCallback<Void> callback = onClosed;
        if (callback != null) {
            callback.onComplete(result);
        }
    }

    protected void dispatchNotification(UUID uuid, byte[] value) {
        Characteristic characteristic = notifyingCharacteristics.get(uuid);
        NotificationListener listener = notificationListeners.get(uuid);
        if (listener != null) {
            listener.onNotification(characteristic, value);
        }
        for (NotificationListener each : new ArrayList<>(listeners)) {
            if (each != listener) {
                each.onNotification(characteristic, value);
            }
        }
    }
}
