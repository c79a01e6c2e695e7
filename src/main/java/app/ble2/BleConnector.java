package app.ble2;

import android.content.Context;

import java.util.concurrent.Executor;

import app.callback.ConnectCallback;
import app.device.BleDevice;

public interface BleConnector
{
    void connect(Context context,
                 Executor executor,
                 ConnectCallback<BleDevice> completionCallback);

    void disconnect(ConnectCallback<BleDevice> disconnectCallback);
}
