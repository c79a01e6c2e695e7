/*
 * Singleton exam module for snoring: it creates and opens a SnoringRecorder on start, closes it
 * when the exam is cancelled or finished, then reports success to the listener. It also locates
 * the temporary sample file SnoringRecorder keeps between buffers and, from API 30, declares the
 * microphone foreground-service type. getResult gives null, and periodic events complete at once.
 */
package snore.recorder;

import android.content.Context;
import android.content.pm.ServiceInfo;
import android.os.Build;

import java.io.File;
import java.util.regex.Pattern;

import lifecycle.AppLifecycleHelper;
import com.sollavia.appexamlib.exam.ExamManager;
import app.log.Logger;
import app.exam.session.ExamListener;
import app.exam.session.ExamModule;
import app.exam.session.ExamResult;
import app.exam.session.ReadListener;

public class SnoreExamModule implements ExamModule {
    private static final Pattern SAMPLE_NAME_PATTERN = Pattern.compile("^snoring-sample-(\\d+)\\.m4a$");
    public final Logger logger;

    private SnoringRecorder recorder;

    private SnoreExamModule() {
        logger = new Logger(ExamManager.getInstance().fileLogger, "snoring");
    }

    public static SnoreExamModule getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * One file in the app's files directory, shared by all exams; SnoringRecorder checks the exam
     * start time in its header before reusing it.
     */
    public static File getSampleFile() {
        Context context = AppLifecycleHelper.getInstance().getContext();
        return new File(context.getFilesDir(), "snoring-sample.tmp");
    }

    @Override
    public ExamResult getResult() {
        return null;
    }

    @Override
    public void start() {
        // Bound to the exam current at start, logging under a child logger named recorder.
        recorder = new SnoringRecorder(ExamManager.getInstance().getCurrentExam(), logger.child("recorder"));
        recorder.open();
    }

    @Override
    public int getForegroundServiceType() {
        // Microphone from Android 11 (API 30), none below.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                : 0;
    }

    @Override
    public String getName() {
        return "snoring";
    }

    @Override
    public void onCancelling(ExamListener listener) {
        // Cancelling or finishing ends any running recording before onSuccess.
        if (recorder != null) {
            recorder.close();
            recorder = null;
        }
        listener.onSuccess();
    }

    @Override
    public void onFinishing(ExamListener listener) {
        // Clearing the field makes a later cancel or finish skip the close.
        if (recorder != null) {
            recorder.close();
            recorder = null;
        }
        listener.onSuccess();
    }

    @Override
    public void onStarting(ExamListener listener) {
        listener.onSuccess();
    }

    @Override
    public void onPeriodicEvent(ReadListener callback) {
        callback.onComplete();
    }

    private static class InstanceHolder {
        public static SnoreExamModule instance = new SnoreExamModule();
    }
}
