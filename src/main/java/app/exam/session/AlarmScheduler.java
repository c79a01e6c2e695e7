/*
 * Base for exam alarms: subclasses decide how alarms are set and cleared, and onStop is optional
 * and does nothing by default.
 */
package app.exam.session;

public abstract class AlarmScheduler {
    public abstract void cancelAlarm();
    public void onStop() {

    }

    public abstract void scheduleAlarm();
}
