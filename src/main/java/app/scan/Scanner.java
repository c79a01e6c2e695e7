package app.scan;

import app.result.Result;
import app.result.ResultCallback;

/**
 * A scan for advertising devices: open starts it, close ends it. Each device seen goes to the
 * sample callback and the outcome to the result callback.
 */
public abstract class Scanner {

    public interface SampleCallback {
        void onSample(String address, String name, int rssi, byte[] data);
    }

    private SampleCallback sampleCallback;
    private ResultCallback<Void> resultCallback;

    public abstract void open();

    public abstract void close();

    public void setSampleCallback(SampleCallback sampleCallback) {
        this.sampleCallback = sampleCallback;
    }

    public void setResultCallback(ResultCallback<Void> resultCallback) {
        this.resultCallback = resultCallback;
    }

    protected void onDeviceFound(String address, String name, int rssi, byte[] data) {
        SampleCallback callback = sampleCallback;
        if (callback != null) {
            callback.onSample(address, name, rssi, data);
        }
    }

    protected void onClosed(Result<Void> result) {
        ResultCallback<Void> callback = resultCallback;
        if (callback != null) {
            callback.onComplete(result);
        }
    }
}
