// Stand-in for androidx.core's ServiceCompat: startForeground hands on to Android's Service.startForeground.
package androidx.core.app;

import android.app.Notification;
import android.app.Service;
import android.os.Build;

/**
 * Passes the foreground service type on from Android Q; earlier releases drop it.
 */
public class ServiceCompat {
    public static void startForeground(Service service, int id, Notification notification, int foregroundServiceType) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            service.startForeground(id, notification, foregroundServiceType);
        } else {
            service.startForeground(id, notification);
        }
    }
}
