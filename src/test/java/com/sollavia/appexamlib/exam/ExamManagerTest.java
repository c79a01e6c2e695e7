/*
 * Drives the ExamManager singleton through the exam channel of a Dart host under Robolectric,
 * checking reply values, status codes, stored preferences, exam files, the wake lock, the
 * foreground service, the periodic alarm and the log file. Dart.call sends a method with its
 * argument and returns the reply, Dart.listen collects status or periodic events, and idle runs
 * pending work. The manager outlives each test's application, so endExam cancels and clears any
 * exam after every test, and a test that swaps a module restores it in finally. In these flows,
 * status 1 follows start and 2 follows idling, finish gives 3 then 4, cancel gives 5 then 6, and 0
 * means no exam.
 */
package com.sollavia.appexamlib.exam;

import static app.activity.host.Dart.EXAM;
import static app.activity.host.Dart.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPowerManager;

import app.activity.host.Dart;
import app.activity.host.ExamApplication;
import app.activity.host.MainActivity;
import app.exam.session.ExamListener;
import app.exam.session.ExamModule;
import app.exam.session.ExamResult;
import app.exam.session.ExamStatus;
import app.exam.session.ReadListener;
import com.sollavia.appexam.R;
import files.FileUtils;

@RunWith(RobolectricTestRunner.class)
public class ExamManagerTest {
    /**
     * Minimal metadata a start accepts: startParams with an examKey, which names the exam's
     * directory and is masked in the log except for its last four characters.
     */
    private static final String META = "{\"startParams\": {\"examKey\": \"exam-key-1234\"}, \"startTime\": 5}";

    private final ExamManager manager = ExamManager.getInstance();
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    /**
     * Holds the current exam key and status the manager persists; tests read them and seed them to
     * simulate a restart.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("examManager.prefs", Context.MODE_PRIVATE);
    private Dart dart;

    @After
    public void endExam() {
        // the manager outlives the test's application: leave it with no exam and no activity
        manager.cancel();
        // Idling after each step lets cancel and clear complete before the next one, and the
        // activity is torn down only when a test created a Dart.
        idle();
        manager.clear();
        idle();
        if (dart != null) dart.activity.pause().stop().destroy();
    }

    /**
     * State replies and status events are maps whose status entry is the numeric code.
     */
    private static Object status(Object report) {
        return ((Map<?, ?>) report).get("status");
    }

    private AlarmManager alarms() {
        return (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * Flushes the buffered file logger first so lines just written are in the file that is read.
     */
    private String log() throws Exception {
        manager.fileLogger.flushNow();
        return FileUtils.readText(manager.getLogFile(), StandardCharsets.UTF_8);
    }

    @Test
    public void examRunsThroughTheExamChannel() throws Exception {
        dart = new Dart();
        List<Object> events = dart.listen(Dart.STATUS);

        // metadata without start parameters: refused, nothing kept
        assertEquals("error:examStart", dart.call(EXAM, "start", "{}"));
        assertEquals(0, status(dart.call(EXAM, "getState", null)));

        // A valid start answers true with status 1 and no modules yet, writes metadata.json (the
        // JSON re-serialised) and log.txt under a directory named by the key, and stores key and
        // status 1 in preferences.
        assertEquals(true, dart.call(EXAM, "start", META));
        Object starting = dart.call(EXAM, "getState", null);
        assertEquals(1, status(starting));
        assertEquals(Map.of(), ((Map<?, ?>) starting).get("modules"));
        File dir = new File(manager.getExamDirectory(), "exam-key-1234");
        assertEquals(new JSONObject(META).toString(), FileUtils.readText(new File(dir, "metadata.json"), StandardCharsets.UTF_8));
        assertTrue(new File(dir, "log.txt").isFile());
        assertEquals("exam-key-1234", prefs.getString("currentExamKey", null));
        assertEquals(1, prefs.getInt("currentExamStatus", -1));
        // the operation keeps the device awake until it ends
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // While the exam is starting, a second start and a finish are both refused with false.
        assertEquals(false, dart.call(EXAM, "start", META));
        assertEquals(false, dart.call(EXAM, "finish", null));

        // After idling the exam is started: status 2 is persisted, the wake lock released,
        // ExamService started and an alarm scheduled, while clear is refused and uiFeedback
        // answers null.
        idle();
        assertEquals(2, status(dart.call(EXAM, "getState", null)));
        assertEquals(2, prefs.getInt("currentExamStatus", -1));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(ExamService.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());
        assertNotNull(shadowOf(alarms()).getNextScheduledAlarm());
        assertEquals(false, dart.call(EXAM, "clear", null));
        assertNull(dart.call(EXAM, "uiFeedback", "retry"));

        // finish answers true and reports 3 at once; idling completes it at 4, stopping the
        // service and cancelling the alarm.
        assertEquals(true, dart.call(EXAM, "finish", null));
        assertEquals(3, status(dart.call(EXAM, "getState", null)));
        idle();
        assertEquals(4, status(dart.call(EXAM, "getState", null)));
        assertNotNull(shadowApp.getNextStoppedService());
        assertNull(shadowOf(alarms()).getNextScheduledAlarm());
        String log = log();
        // The 13-character key is logged as nine asterisks then 1234, and the earlier uiFeedback
        // value is logged too.
        assertTrue(log, log.contains("INFO] Exam key: *********1234\n"));
        assertTrue(log, log.contains("INFO] UI feedback: retry\n"));
        // Clear succeeds only after the exam has ended, and it removes the stored key.
        assertEquals(true, dart.call(EXAM, "clear", null));
        assertNull(prefs.getString("currentExamKey", null));
        idle();

        // A second exam is cancelled once started: 5 right away and 6 after idling.
        dart.call(EXAM, "start", META);
        idle();
        assertEquals(true, dart.call(EXAM, "cancel", null));
        assertEquals(5, status(dart.call(EXAM, "getState", null)));
        idle();
        assertEquals(6, status(dart.call(EXAM, "getState", null)));

        List<Object> codes = new ArrayList<>();
        // Only settled states are broadcast, 2, 4, 0 after clear, 2 and 6, never 1, 3 or 5, and
        // the refused start sends nothing.
        for (Object event : events) codes.add(status(event));
        assertEquals(List.of(2, 4, 0, 2, 6), codes);
    }

    /** A module that fails its start once, retryable, and starts on the retry. */
    private static class FailingOnceModule implements ExamModule {
        public String getName() { return "fake"; }
        public void onPeriodicEvent(ReadListener callback) { callback.onComplete(); }
        public void onCancelling(ExamListener listener) { listener.onSuccess(); }
        public void onFinishing(ExamListener listener) { listener.onSuccess(); }
        public void onStarting(ExamListener listener) { listener.onRetryable("sensorConnect", listener::onSuccess); }
        public void start() {}
        public ExamResult getResult() { return null; }
    }

    @Test
    public void uiFeedbackRetriesAModuleThatFailed() {
        // MODULES is a static array shared with every other test, so the first slot is restored in
        // finally even when an assertion fails.
        ExamModule kept = ExamManager.MODULES[0];
        ExamManager.MODULES[0] = new FailingOnceModule();
        try {
            dart = new Dart();
            // The metadata holds an entry under the module's name; after idling the exam stays at
            // status 1 and reports the module's error as sensorConnect with canRetry true.
            dart.call(EXAM, "start", "{\"startParams\": {\"examKey\": \"k\"}, \"fake\": {}}");
            idle();
            assertEquals(Map.of("status", 1, "modules", Map.of("fake", Map.of("status", "error", "info", "sensorConnect", "canRetry", true))),
                    dart.call(EXAM, "getState", null));
            // Feedback other than retry leaves the exam starting; retry runs the action the module
            // gave with its error, which succeeds, and the exam reaches 2.
            dart.call(EXAM, "uiFeedback", "other");
            idle();
            assertEquals(1, status(dart.call(EXAM, "getState", null)));
            dart.call(EXAM, "uiFeedback", "retry");
            idle();
            assertEquals(2, status(dart.call(EXAM, "getState", null)));

            // a periodic event with a module ends when the module has done its part
            List<Object> periodic = dart.listen(Dart.PERIODIC);
            // The fake module completes its periodic read at once, so exactly one periodic event
            // is delivered before triggerPeriodicEvent returns, without idling.
            manager.triggerPeriodicEvent();
            assertEquals(1, periodic.size());
        } finally {
            ExamManager.MODULES[0] = kept;
        }
    }

    @Test
    public void persistedExamResumesWhenTheAppStartsAgain() throws Exception {
        // An exam directory with metadata plus seeded preferences is what the manager finds when
        // the application starts.
        File dir = new File(manager.getExamDirectory(), "restored");
        dir.mkdirs();
        FileUtils.writeString(new File(dir, "metadata.json"), META, StandardCharsets.UTF_8);
        // Each pair is the stored status and the status expected after restart: a starting or
        // started exam resumes as started, while finishing and cancelling exams are completed.
        ExamStatus[][] cases = {{ExamStatus.STARTING, ExamStatus.STARTED}, {ExamStatus.STARTED, ExamStatus.STARTED},
                {ExamStatus.FINISHING, ExamStatus.FINISHED}, {ExamStatus.CANCELLING, ExamStatus.CANCELLED}};
        for (ExamStatus[] c : cases) {
            prefs.edit().putString("currentExamKey", "restored").putInt("currentExamStatus", c[0].code).commit();
            ((ExamApplication) app).onCreate();
            idle();
            assertEquals(c[1], manager.getCurrentExam().status);
            if (c[1] == ExamStatus.STARTED) {
                // no activity was in the foreground: the service starts with the next one
                assertNull(shadowApp.getNextStartedService());
                ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
                assertNotNull(shadowApp.getNextStartedService());
                activity.pause().stop().destroy();
            }
            // Clearing inside the loop gives each case a fresh start with no exam; endExam still
            // runs once more after the test.
            endExam();
        }
    }

    @Test
    public void alarmBroadcastRunsThePeriodicEvent() throws Exception {
        dart = new Dart();
        List<Object> periodic = dart.listen(Dart.PERIODIC);
        dart.call(EXAM, "start", META);
        idle();
        var alarm = shadowOf(alarms()).getNextScheduledAlarm();
        // The alarm repeats every 30 minutes, 1_800_000 ms; sending its operation triggers the
        // broadcast without waiting.
        assertEquals(30 * 60 * 1000, alarm.getIntervalMs());
        alarm.operation.send();
        idle();
        assertEquals(1, periodic.size());

        // only a started exam has periodic events
        dart.call(EXAM, "finish", null);
        idle();
        alarm.operation.send();
        idle();
        assertEquals(1, periodic.size());
    }

    @Test
    public void serviceGoesToTheForegroundWithItsNotification() {
        // Creating the service and delivering one start command must put it in the foreground with
        // the app's title, text and icon, a registered channel and a tap target of MainActivity.
        ExamService service = Robolectric.buildService(ExamService.class).create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(app.getText(R.string.notificationTitle), notification.extras.getCharSequence(Notification.EXTRA_TITLE));
        assertEquals(app.getText(R.string.notificationText), notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.notification_icon, notification.getSmallIcon().getResId());
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(notification.getChannelId()));
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void logFileGetsTheLinesOfTheExamsLevel() throws Exception {
        // With logLevel WARN the info line is dropped, so the file must hold exactly one line: a
        // two-digit, two-digit, four-digit date, time, level, tag and message.
        manager.start(new JSONObject("{\"startParams\": {\"examKey\": \"k\", \"logLevel\": \"WARN\"}}"));
        // Writes through manager.fileLogger under the tag test, so its lines land in the current
        // exam's log file.
        app.log.Logger logger = new app.log.Logger(manager.fileLogger, "test");
        logger.info("informed");
        logger.warn("warned");
        String log = log();
        assertTrue(log, log.matches("\\[\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d WARN] test: warned\n"));
    }
}
