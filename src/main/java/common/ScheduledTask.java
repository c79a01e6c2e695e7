package common;

import android.os.Handler;
import android.os.Looper;

/**
 * A task run on the main thread after schedule(); schedules made before it runs lead to one run.
 */
public abstract class ScheduledTask implements Runnable {
    private final Handler handler = new Handler(Looper.getMainLooper());

    public void schedule() {
        handler.removeCallbacks(this);
        handler.post(this);
    }
}
