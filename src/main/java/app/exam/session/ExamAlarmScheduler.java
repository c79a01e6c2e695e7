/*
 * Sets up a repeating wakeup alarm that broadcasts to the exam receiver, and cancels it again.
 * Both operations get the AlarmManager from the application and build the PendingIntent the same
 * way. Cancel only matches the scheduled alarm because both use an equal intent and the same
 * request code.
 */
package app.exam.session;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.sollavia.appexamlib.exam.ExamBroadcastReceiver;

import lifecycle.AppLifecycleHelper;

public class ExamAlarmScheduler extends AlarmScheduler {

    @Override
    public void cancelAlarm() {
        final AlarmManager alarmManager = (AlarmManager) AppLifecycleHelper.getInstance().getApplication().getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(createPendingIntent());
    }

    @Override
    public void scheduleAlarm() {
        // Fires roughly every 30 minutes
        final long periodInMs = AlarmManager.INTERVAL_HALF_HOUR;
        final AlarmManager alarmManager = (AlarmManager) AppLifecycleHelper.getInstance().getApplication().getSystemService(Context.ALARM_SERVICE);
        // The first trigger is one full period after now on the elapsed-realtime clock, which
        // counts through deep sleep and wakes the device. Inexact repeating lets the system batch
        // it, so the actual spacing can drift around the interval.
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + periodInMs, periodInMs, createPendingIntent());
    }

    public PendingIntent createPendingIntent() {
        final Application application = AppLifecycleHelper.getInstance().getApplication();
        final Intent intent = new Intent(application, ExamBroadcastReceiver.class);
        intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        // Request code 0 and an intent that is equal each time give the same PendingIntent
        // identity on every call, which cancelAlarm relies on. FLAG_IMMUTABLE stops receivers from
        // changing the intent.
        return PendingIntent.getBroadcast(application, 0, intent, PendingIntent.FLAG_IMMUTABLE);
    }
}
