/*
 * Foreground service that keeps the process alive during a started exam. Each start command
 * recreates the notification channel, builds an ongoing notification that opens the main activity,
 * and calls startForeground with the service types ExamManager derives from enabled modules.
 * START_STICKY asks the system to recreate the service after it is killed.
 */
package com.sollavia.appexamlib.exam;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

import com.sollavia.appexam.R;

import lifecycle.AppLifecycleHelper;

import app.log.Logger;

public class ExamService extends Service {

    private final Logger logger = new Logger(ExamManager.getInstance().fileLogger, "service");

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // No content intent is set when no main activity class is registered, so tapping the
        // notification does nothing.
        Class<?> mainActivity = AppLifecycleHelper.getInstance().getMainActivityClass();
        PendingIntent pendingIntent = null;
        if (mainActivity != null) {
            pendingIntent = PendingIntent.getActivity(
                    this,
                    0,
                    new Intent(this, mainActivity),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
        }

        // Channels exist only on API 26 and later; creating one with an existing ID again does not
        // duplicate it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                    "ExamNotificationChannel", getText(R.string.notificationChannelName), NotificationManager.IMPORTANCE_LOW));
        }

        Notification notification = new NotificationCompat.Builder(this, "ExamNotificationChannel")
                .setOngoing(true)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setContentTitle(this.getText(R.string.notificationTitle))
                .setContentText(this.getText(R.string.notificationText))
                .setSmallIcon(R.drawable.notification_icon)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setTicker(this.getText(R.string.notificationTitle))
                .build();

        // A failed startForeground is logged but the service keeps running as an ordinary started
        // service.
        boolean success = false;
        try {
            // The type flags are the OR of the enabled modules' types; see getForegroundServiceTypes.
            ServiceCompat.startForeground(this, 100, notification, ExamManager.getInstance().getForegroundServiceTypes());
            success = true;
        } catch (Exception e) {
            logger.warn("Could not start foreground service: " + e);
        }

        if (success) {
            logger.info("Started foreground service");
        }

        // Each start command repeats the setup, so a restart by the system posts the notification
        // again.
        return START_STICKY;
    }
}
