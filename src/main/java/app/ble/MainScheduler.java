/*
 * Runs Runtime callbacks on the main looper through one Handler; cancelAll removes everything
 * pending on that Handler.
 */
package app.ble;

import android.os.Handler;
import android.os.Looper;

import app.runtime.Runtime;

public class MainScheduler implements Runtime {
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void postDelayed(Runnable callback, int delay) {
        handler.postDelayed(callback, delay);
    }

    @Override
    public void cancelAll() {
        handler.removeCallbacksAndMessages(null);
    }
}
