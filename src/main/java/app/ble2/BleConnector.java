/*
 * Contract for opening a BLE connection on a Context and Executor, and for closing it, each
 * reporting the BaseBleDevice through a callback.
 */
package app.ble2;

import android.content.Context;

import java.util.concurrent.Executor;

import app.result.ResultCallback;
import app.runtime.factory.BaseBleDevice;

public interface BleConnector
{
    void connect(Context context,
                 Executor executor,
                 ResultCallback<BaseBleDevice> completionCallback);

    void disconnect(ResultCallback<BaseBleDevice> disconnectCallback);
}
