/*
 * Static and reassignable holder for the alarm scheduler in use, which starts out as the exam
 * alarm scheduler.
 */
package app.exam.session;

public class SchedulerHolder {
    static public AlarmScheduler scheduler = new ExamAlarmScheduler();
}
