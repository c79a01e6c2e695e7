/*
 * Coordinates one exam at a time across a fixed list of modules, moving it through STARTING,
 * STARTED, FINISHING or CANCELLING and then into FINISHED or CANCELLED, and saving the exam key
 * and status in SharedPreferences so restore() can resume after the process restarts. Each
 * transition goes through startOperation, which gives every enabled module a ModuleCallback tagged
 * with the current operation id; modules report through it, and statusUpdater commits the next
 * status once every module has succeeded. While STARTED, a foreground service runs and an
 * alarm-driven PeriodicEvent asks each module to do its work under a wake lock. restore() must run
 * before start, cancel, finish or clear, because it is what initializes prefs and examDir. Log
 * lines are buffered and appended to the exam's log.txt.
 */
package com.sollavia.appexamlib.exam;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import app.belt.BeltDevice;
import app.belt.PrinodexDevice;
import app.exam.session.ErrorStatus;
import app.exam.session.ExamModule;
import app.exam.session.ExamListener;
import app.exam.session.ExamRecord;
import app.exam.session.ExamResult;
import app.exam.session.ExamStatus;
import app.exam.session.ModuleStatusReport;
import app.exam.session.ModuleResultsReport;
import app.exam.session.ProgressStatus;
import app.exam.session.ReadListener;
import app.exam.session.SchedulerHolder;
import app.exam.session.StatusReport;
import app.exam.session.SuccessStatus;

import lifecycle.AppLifecycleHelper;

import common.ScheduledTask;

import app.common.RefCountedSource;

import app.log.LogLevel;
import app.log.LogSink;
import app.log.Logger;

import garritra.device.GarritraDevice;

import snore.recorder.SnoreExamModule;

import files.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ExamManager {

    /**
     * Modules are visited in this order for every operation, start and periodic event; a module
     * takes part only when the exam metadata has a key equal to its getName().
     */
    public static final ExamModule[] MODULES = {SnoreExamModule.getInstance(), GarritraDevice.getInstance(), PrinodexDevice.getInstance(), BeltDevice.getInstance()};

    public interface StatusListener {
        void onStatusChanged();
    }

    /**
     * Notified after every statusUpdater run, which follows each module report, each operation
     * start and clear().
     */
    public final RefCountedSource<StatusListener> statusListeners = new RefCountedSource<>();

    public interface PeriodicListener {
        void onPeriodicEvent();
    }

    public final RefCountedSource<PeriodicListener> periodicListeners = new RefCountedSource<>();
    /**
     * Runs whenever it is scheduled; it checks whether the pending operation can end and always
     * notifies status listeners afterwards, even when no exam is loaded.
     */
    private final ScheduledTask statusUpdater = new ScheduledTask() {
        @Override
        public void run() {
            if (currentExam != null) {
                switch (currentExam.status) {
                    case STARTING:
                        // With no enabled modules moduleStates is empty, so allModulesFinished()
                        // is true and the operation completes on the first run.
                        if (allModulesFinished()) {
                            // STARTED is persisted before startExam(), so a restart from here on
                            // resumes through restore()'s STARTED branch, which calls startExam()
                            // again.
                            finishOperation(ExamStatus.STARTED);
                            startExam();
                        }
                        break;
                    case FINISHING:
                        if (allModulesFinished()) {
                            finishOperation(ExamStatus.FINISHED);
                        }
                        break;
                    case CANCELLING:
                        if (allModulesFinished()) {
                            finishOperation(ExamStatus.CANCELLED);
                        }
                        break;
                }
            }

            statusListeners.dispatch(StatusListener::onStatusChanged);
        }
    };

    /**
     * Holder idiom: the instance is created on first use of getInstance(), and JVM class
     * initialization makes that creation happen once.
     */
    private static class SingletonHolder {
        public static ExamManager instance = new ExamManager();
    }

    private ExamRecord currentExam;
    private SharedPreferences prefs;
    /**
     * Keyed by module name; holds the latest status each enabled module reported in the current
     * operation. It is refilled with ProgressStatus at each startOperation and emptied by reset().
     */
    private final Map<String, ModuleStatus> moduleStates = new HashMap<>();
    /**
     * Incremented and decremented by the activity callbacks; startExam() starts the service only
     * while it is positive and otherwise defers the start.
     */
    private int foregroundCount;
    /**
     * Set when startExam() ran with no activity in the foreground; the next onEnterForeground
     * consumes it and starts the service.
     */
    private boolean pendingForeground;
    /**
     * Bumped by every startOperation; each ModuleCallback keeps the value it was created with, so
     * reports from a superseded operation can be recognized and dropped.
     */
    private int operationId;

    public final FileLogger fileLogger = new FileLogger();
    private final Logger logger = new Logger(fileLogger, "");

    /**
     * Writes each line to logcat at once and batches it into a buffer that is appended to the
     * current exam's log.txt within about 5 s of the batch's first line; flushNow() and
     * closeFile() force the write.
     */
    public class FileLogger extends LogSink {

        private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US);
        private final StringBuilder logBuffer = new StringBuilder();
        private final Handler handler = new Handler(Looper.getMainLooper());
        private final Runnable flushTask = this::flushBuffer;
        private FileOutputStream fileStream;

        @Override
        protected boolean isEnabled(String tag, LogLevel level) {
            // Without an exam the threshold falls back to INFO; a message passes only when its
            // level isAtLeast the threshold.
            LogLevel logLevel = currentExam != null ? currentExam.logLevel : LogLevel.INFO;
            return level.isAtLeast(logLevel);
        }

        @Override
        protected void write(String tag, LogLevel level, String message) {
            Log.d("ExamManager", "[" + level + "] " + (tag.isEmpty() ? "" :  (tag + ": ")) + message);

            String date = dateFormat.format(new Date());
            // The buffer is locked because flushBuffer() swaps it out on the main looper; only the
            // line that finds it empty posts a flush, so later lines within the 5 s join the same
            // write.
            synchronized (logBuffer) {
                boolean firstLine = logBuffer.length() == 0;
                logBuffer.append("[").append(date).append(" ").append(level).append("] ")
                        .append(tag).append(tag.isEmpty() ? "" :  ": ")
                        .append(message).append("\n");

                if (firstLine) {
                    // Delay flush in order to collect more lines
                    handler.postDelayed(flushTask, 5000);
                }
            }
        }

        /**
         * Cancels every pending post on this handler, including the delayed flush, then writes
         * synchronously on the caller's thread if anything is buffered.
         */
        public void flushNow() {
            handler.removeCallbacksAndMessages(null);
            if (logBuffer.length() > 0) {
                flushTask.run();
            }
        }

        /**
         * Copies and empties the buffer under the lock and does the file I/O outside it. The
         * stream is opened lazily in append mode; when getLogFile() is null (no exam), the copied
         * text is not written anywhere, and an IOException is only printed.
         */
        private void flushBuffer() {
            String data;
            synchronized (logBuffer) {
                data = logBuffer.toString();
                logBuffer.delete(0, logBuffer.length());
            }

            try {
                if (fileStream == null) {
                    File file = getLogFile();
                    if (file != null) {
                        fileStream = new FileOutputStream(file, true);
                    }
                }

                if (fileStream != null) {
                    fileStream.write(data.getBytes(StandardCharsets.UTF_8));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * Flushes first so buffered lines reach the file that is about to close; after fileStream
         * is nulled, the next flush opens the log of whichever exam is current then.
         */
        private void closeFile() {
            // Flush if there are any pending logs
            flushNow();

            if (fileStream != null) {
                try {
                    fileStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                fileStream = null;
            }
        }
    }

    /**
     * Set by restore() to the app's files directory plus "exams"; the getters below return it.
     */
    private File examDir;

    private ExamManager() {
    }

    public static ExamManager getInstance() {
        return SingletonHolder.instance;
    }

    private Intent serviceIntent() {
        Application application = AppLifecycleHelper.getInstance().getApplication();
        return new Intent(application, ExamService.class);
    }

    /**
     * Enabled means the current exam's metadata JSON has a key equal to the module's name; with no
     * exam nothing is enabled.
     */
    private boolean isModuleEnabled(ExamModule module) {
        return currentExam != null && currentExam.metadata.has(module.getName());
    }

    /**
     * Reached when the STARTING operation succeeds and from restore() with status STARTED. It
     * starts each enabled module, starts the service now or defers it until an activity is in the
     * foreground, and arms the periodic alarm.
     */
    private void startExam() {
        for (ExamModule module : MODULES) {
            if (isModuleEnabled(module)) {
                module.start();
            }
        }

        if (foregroundCount > 0) {
            startService();
        } else {
            logger.info("Will wait until foreground to start service");
            pendingForeground = true;
        }

        SchedulerHolder.scheduler.scheduleAlarm();

        logger.info("Exam started");
    }

    private void startService() {
        if (currentExam == null) {
            return;
        }

        Context context = AppLifecycleHelper.getInstance().getApplication();
        // May throw exception if state is invalid
        boolean started = false;
        // On API 26 and later startForegroundService is tried first; if it throws, or on older
        // versions, a plain startService is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                context.startForegroundService(serviceIntent());
                started = true;
            } catch (Exception e) {
                logger.warn("startForegroundService() failed: " + e);
            }
        }

        if (!started) {
            context.startService(serviceIntent());
        }
    }

    private void stopService() {
        Application application = AppLifecycleHelper.getInstance().getApplication();
        application.stopService(serviceIntent());
    }

    /**
     * Any ProgressStatus or ErrorStatus keeps the operation open; only when every stored state is
     * a SuccessStatus, or the map is empty, does this return true.
     */
    private boolean allModulesFinished() {
        for (ModuleStatus module : moduleStates.values()) {
            if (!(module instanceof SuccessStatus)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Requires a current exam and a restored prefs; the status code is saved with apply(), which
     * writes to disk in the background.
     */
    private void setStatus(ExamStatus status) {
        logger.info("Update exam status: " + status);

        currentExam.status = status;
        prefs.edit().putInt("currentExamStatus", currentExam.status.code).apply();
    }

    /**
     * Requires status STARTING, CANCELLING or FINISHING and calls the matching hook on every
     * enabled module.
     */
    private void startOperation() {
        logger.info("Starting operation");

        // Incrementing operation id is needed to ignore late module callbacks from previous operation
        ++operationId;

        moduleStates.clear();

        for (ExamModule module : MODULES) {
            if (isModuleEnabled(module)) {
                // The module is marked in progress before its hook runs, so a report made
                // synchronously inside the hook replaces this entry instead of being overwritten
                // by it.
                moduleStates.put(module.getName(), new ProgressStatus());
                // Example: after cancel() moves operationId from 3 to 4, an onSuccess from a
                // callback created with 3 is ignored in report().
                ModuleCallback newCallback = new ModuleCallback(module.getName(), operationId);

                switch (currentExam.status) {
                    case STARTING:
                        module.onStarting(newCallback);
                        break;
                    case CANCELLING:
                        module.onCancelling(newCallback);
                        break;
                    case FINISHING:
                        module.onFinishing(newCallback);
                        break;
                    default:
                        throw new IllegalStateException("startOperation() must be called when status is an operation status");
                }
            }
        }

        // The lifecycle helper sees the operation as active until finishOperation clears the flag;
        // scheduling statusUpdater makes an operation with zero modules complete immediately.
        AppLifecycleHelper.getInstance().setActive("ExamManager.operation", true);
        statusUpdater.schedule();
    }

    /**
     * Clears the active flag, persists the final status and flushes the log so the transition is
     * on disk right away.
     */
    private void finishOperation(ExamStatus status) {
        logger.info("Finished operation");

        AppLifecycleHelper.getInstance().setActive("ExamManager.operation", false);
        setStatus(status);
        fileLogger.flushNow();
    }

    /**
     * A service start deferred by startExam() happens on the first foreground entry after it.
     */
    public void onEnterForeground(Activity activity) {
        if (currentExam != null) {
            logger.info("Exam in foreground");
        }

        ++foregroundCount;

        if (pendingForeground) {
            pendingForeground = false;
            startService();
        }
    }

    /**
     * Must be paired with onEnterForeground, otherwise foregroundCount drifts and the service
     * start is deferred or started at the wrong time.
     */
    public void onEnterBackground(Activity activity) {
        if (currentExam != null) {
            logger.info("Exam in background");
        }

        --foregroundCount;
    }

    /**
     * Returns false when an exam is already loaded. Otherwise it builds the record, empties the
     * exam directory, creates log.txt, writes metadata.json, persists key and status, logs device
     * details and begins the STARTING operation. Any exception resets the state and is rethrown.
     */
    public boolean start(JSONObject json) throws IOException, JSONException {
        if (currentExam != null) {
            Log.w("ExamManager", "start(): already has exam");
            return false;
        }

        try {
            currentExam = new ExamRecord(json, ExamStatus.STARTING);
            currentExam.examDir.mkdirs();
            File[] files = currentExam.examDir.listFiles();
            if (files != null) {
                for (File f : files) {
                    f.delete();
                }
            }
            // Created only after the directory is emptied; getLogFile() is non-null here because
            // currentExam was just assigned.
            getLogFile().createNewFile();

            File metadataFile = new File(currentExam.examDir, "metadata.json");
            FileUtils.writeString(metadataFile, json.toString(), StandardCharsets.UTF_8);

            prefs.edit()
                    .putString("currentExamKey", currentExam.examKey)
                    .putInt("currentExamStatus", currentExam.status.code)
                    .apply();

            logger.info("LOG INIT");
            logger.info("Phone info: " + Build.MANUFACTURER + " " + Build.MODEL);
            logger.info("Android info: " + Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT + ")");
            logger.info("Log level: " + currentExam.logLevel);
            // Keys shorter than 8 characters are not logged at all; longer ones show only the last
            // 4, e.g. a 10-character key becomes six '*' followed by its last 4 characters.
            if (currentExam.examKey.length() >= 8) {
                StringBuilder keyBuilder = new StringBuilder("Exam key: ");
                for (int i = 0; i < currentExam.examKey.length() - 4; ++i) {
                    keyBuilder.append("*");
                }
                keyBuilder.append(currentExam.examKey.substring(currentExam.examKey.length() - 4));
                logger.info(keyBuilder.toString());
            }

            startOperation();
            return true;
        } catch (Exception e) {
            reset();
            throw e;
        }
    }

    /**
     * The alarm is re-armed first, so the next trigger is scheduled even when the event does
     * nothing; the PeriodicEvent constructor does all the work.
     */
    public void triggerPeriodicEvent() {
        SchedulerHolder.scheduler.scheduleAlarm();
        PeriodicEvent periodicEvent = new PeriodicEvent();
    }

    /**
     * One instance per trigger: it counts the enabled modules, gives each a CompletionCallback,
     * and dispatches periodic listeners once all have completed.
     */
    private class PeriodicEvent {

        private final Handler handler = new Handler(Looper.getMainLooper());
        private PowerManager.WakeLock wakeLock;
        private int moduleCount, doneCount;

        public PeriodicEvent() {
            // Outside STARTED the event does nothing, not even a listener dispatch.
            if (currentExam == null || currentExam.status != ExamStatus.STARTED) {
                return;
            }

            logger.info("Starting periodic event");

            for (ExamModule module : MODULES) {
                if (isModuleEnabled(module)) {
                    ++moduleCount;
                }
            }

            // With zero modules no wake lock is taken and the listeners are dispatched right away.
            if (moduleCount == 0) {
                // If there are no modules in the exam, the event is triggered here and
                // finishes immediately.
                periodicListeners.dispatch(PeriodicListener::onPeriodicEvent);
                return;
            }

            PowerManager pm = (PowerManager) AppLifecycleHelper.getInstance().getApplication().getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ExamManager::PeriodicEvent");
            // 10 * 60 * 1000 = 600000 ms, so the lock is released by the system after 10 minutes
            // even if some module never completes.
            wakeLock.acquire(10 * 60 * 1000);

            for (ExamModule module : MODULES) {
                if (isModuleEnabled(module)) {
                    // Each module gets its own callback, so a module calling onComplete twice
                    // still counts once.
                    module.onPeriodicEvent(new CompletionCallback(this));
                }
            }
        }

        /**
         * release() can throw when the lock is no longer held, for example after its 10-minute
         * timeout, so the exception is swallowed.
         */
        private void releaseWakeLock() {
            if (wakeLock != null) {
                try {
                    wakeLock.release();
                } catch (Exception e) {
                    // Ignore
                }
            }
        }

        /**
         * Counts completions and acts only on the one that makes doneCount equal moduleCount. If
         * the exam left STARTED meanwhile it returns before dispatching, and the wake lock is left
         * to its timeout.
         */
        public void onModuleDone() {
            ++doneCount;

            if (doneCount != moduleCount) {
                return;
            }

            logger.info("Finished periodic event");

            if (currentExam == null || currentExam.status != ExamStatus.STARTED) {
                // Skip periodic event
                return;
            }

            fileLogger.flushNow();

            periodicListeners.dispatch(PeriodicListener::onPeriodicEvent);

            // Release the wake lock after a delay
            handler.postDelayed(this::releaseWakeLock, 15_000);
        }
    }

    /**
     * Forwards the feedback to each stored module status; ModuleStatus ignores it by default, so
     * only subclasses that override onUiFeedback react.
     */
    public void sendUiFeedback(String uiFeedback) {
        if (currentExam == null) {
            Log.w("ExamManager", "uiFeedback(): no exam");
            return;
        }

        logger.info("UI feedback: " + uiFeedback);
        for (ModuleStatus module : moduleStates.values()) {
            module.onUiFeedback(uiFeedback);
        }
    }

    /**
     * Allowed from STARTING, STARTED or FINISHING. It stops the service and alarm, persists
     * CANCELLING and starts the cancel operation, whose new operationId makes reports from a
     * running operation stale.
     */
    public boolean cancel() {
        if (currentExam == null) {
            Log.w("ExamManager", "cancel(): no exam");
            return false;
        }
        if (!currentExam.status.isAnyOf(ExamStatus.STARTING, ExamStatus.STARTED, ExamStatus.FINISHING)) {
            Log.w("ExamManager", "cancel(): exam status should be "
                    + ExamStatus.STARTING + " or " + ExamStatus.STARTED + " or " + ExamStatus.FINISHING
                    + " but is " + currentExam.status);
            return false;
        }

        stopService();
        SchedulerHolder.scheduler.cancelAlarm();

        setStatus(ExamStatus.CANCELLING);
        startOperation();

        return true;
    }

    /**
     * Allowed only from STARTED; it stops the service and alarm, then runs the FINISHING operation
     * with every enabled module.
     */
    public boolean finish() {
        if (currentExam == null) {
            Log.w("ExamManager", "finish(): no exam");
            return false;
        }
        if (currentExam.status != ExamStatus.STARTED) {
            Log.w("ExamManager", "finish(): exam status should be " + ExamStatus.STARTED + " but is " + currentExam.status);
            return false;
        }

        stopService();
        SchedulerHolder.scheduler.cancelAlarm();

        setStatus(ExamStatus.FINISHING);
        startOperation();

        return true;
    }

    /**
     * Allowed from FINISHED, CANCELLING or CANCELLED. It forgets the exam, then schedules
     * statusUpdater so listeners see NOT_STARTED.
     */
    public boolean clear() {
        if (currentExam == null) {
            Log.w("ExamManager", "clear(): no exam");
            return false;
        }
        if (!currentExam.status.isAnyOf(ExamStatus.FINISHED, ExamStatus.CANCELLING, ExamStatus.CANCELLED)) {
            Log.w("ExamManager", "cancel(): exam status should be "
                    + ExamStatus.FINISHED + " or " + ExamStatus.CANCELLING + " or " + ExamStatus.CANCELLED
                    + " but is " + currentExam.status);
            return false;
        }

        reset();
        statusUpdater.schedule();
        return true;
    }

    /**
     * Drops the exam from memory and prefs, clears module states and closes the log file; it does
     * not stop the service or the alarm.
     */
    private void reset() {
        currentExam = null;
        prefs.edit().remove("currentExamKey").remove("currentExamStatus").apply();
        moduleStates.clear();
        fileLogger.closeFile();
    }

    public ExamRecord getCurrentExam() {
        return currentExam;
    }

    /**
     * Carries the module name and the operationId current when it was created; each ExamListener
     * method wraps its arguments in a status and goes through report().
     */
    public class ModuleCallback implements ExamListener {

        private final String moduleName;
        private final int operationId;

        public ModuleCallback(String moduleName, int operationId) {
            this.moduleName = moduleName;
            this.operationId = operationId;
        }

        /**
         * Reports from an older operation are discarded. Otherwise the status replaces the
         * module's entry and statusUpdater is scheduled, which may end the operation once all
         * entries are SuccessStatus.
         */
        private void report(ModuleStatus state) {
            if (operationId != ExamManager.this.operationId) {
                // The operation this callback belongs to is old
                return;
            }

            if (state instanceof ErrorStatus) {
                logger.warn("Module '" + moduleName + "' has error status '" + ((ErrorStatus)state).info + "'");
            }

            moduleStates.put(moduleName, state);
            statusUpdater.schedule();
        }

        @Override
        public void onProgress(String info) {
            report(new ProgressStatus(info));
        }

        @Override
        public void onError(String info) {
            report(new ErrorStatus(info, null));
        }

        /**
         * The stored ErrorStatus keeps the retry runnable; like any error it keeps the operation
         * open until a later success for this module.
         */
        @Override
        public void onRetryable(String info, Runnable retry) {
            report(new ErrorStatus(info, retry));
        }

        @Override
        public void onSuccess() {
            report(new SuccessStatus());
        }

        @Override
        public void onProgress() {
            report(new ProgressStatus());
        }

        @Override
        public void onProgress(String info, int progress) {
            report(new ProgressStatus(info, progress));
        }
    }

    /**
     * ORs the foreground service types of enabled modules; the result is 0 when no exam is loaded.
     * ExamService passes it to startForeground.
     */
    public int getForegroundServiceTypes() {
        int result = 0;
        for (ExamModule module : MODULES) {
            if (isModuleEnabled(module)) {
                result |= module.getForegroundServiceType();
            }
        }
        return result;
    }

    /**
     * The log sits inside the current exam's directory; without an exam there is no file and null
     * is returned.
     */
    public File getLogFile() {
        return currentExam != null ? new File(currentExam.examDir, "log.txt") : null;
    }

    public JSONObject getExamJson() {
        return currentExam == null ? null : currentExam.metadata;
    }

    public File getExamDirectory() {
        return examDir;
    }

    public String getExamDirectoryPath() {
           return examDir.getAbsolutePath();
    }

    /**
     * Without an exam the report is NOT_STARTED. During an operation it carries the per-module
     * states; while STARTED it asks every enabled module for its current result; the other
     * statuses are reported without module detail.
     */
    public StatusReport getExamState() {
        if (currentExam == null) {
            return new StatusReport(ExamStatus.NOT_STARTED);
        }

        switch (currentExam.status) {
            case STARTING:
            case FINISHING:
            case CANCELLING:
                return new ModuleStatusReport(currentExam.status, moduleStates);

            case STARTED: {
                Map<String, ExamResult> results = new HashMap<>();
                for (ExamModule module : MODULES) {
                    if (isModuleEnabled(module)) {
                        String name = module.getName();
                        results.put(name, module.getResult());
                    }
                }
                return new ModuleResultsReport(currentExam.status, results);
            }

            default:
                return new StatusReport(currentExam.status);
        }
    }

    /**
     * Must run once before the other public calls, since it initializes examDir and prefs. It
     * rebuilds the exam from the stored key and resumes it: an interrupted operation is started
     * again with fresh callbacks, and a STARTED exam restarts its modules, service and alarm.
     */
    public void restore() {
        Context context = AppLifecycleHelper.getInstance().getApplication();

        examDir = new File(context.getFilesDir(), "exams");
        examDir.mkdirs();

        prefs = context.getSharedPreferences("examManager.prefs", Context.MODE_PRIVATE);

        String examKey = prefs.getString("currentExamKey", null);
        // -1 is read when no status was stored, and NOT_STARTED is passed to fromCode as the
        // fallback.
        ExamStatus status = ExamStatus.fromCode(prefs.getInt("currentExamStatus", -1), ExamStatus.NOT_STARTED);
        if (examKey != null) {
            try {
                currentExam = new ExamRecord(examKey, status);
            } catch (Exception e) {
                e.printStackTrace();
                // A stored key that can no longer be turned into an ExamRecord is cleared, so the
                // next launch does not retry it.
                reset();
            }
        }

        if (currentExam != null) {
            logger.info("App restarted, resuming exam with status " + currentExam.status);

            switch (currentExam.status) {
                case STARTING:
                    try {
                        startOperation();
                    } catch (Exception e) {
                        e.printStackTrace();
                        reset();
                    }
                    break;
                case FINISHING:
                case CANCELLING:
                    startOperation();
                    break;
                case STARTED:
                    startExam();
                    break;
            }
        }
    }

    /**
     * Static, so it reaches the manager only through its PeriodicEvent; the finished flag makes
     * repeated onComplete calls count once.
     */
    private static class CompletionCallback implements ReadListener {

        private boolean finished = false;
        private final PeriodicEvent owner;

        public CompletionCallback(PeriodicEvent context) {
            this.owner = context;
        }

        @Override
        public void onComplete() {
            if (!finished) {
                finished = true;
                owner.onModuleDone();
            }
        }
    }
}
