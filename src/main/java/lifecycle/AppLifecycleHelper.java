/*
 * Counts callers by key in two sets. The active set holds one partial wake lock. The
 * keep-screen-on set sets the window flag of the resumed activity. The constructor makes itself
 * the static instance, so getInstance returns the most recently built helper, or null before any.
 * start restores the exam manager and only then registers for activity callbacks, so restoring
 * comes before any foreground or background call.
 */
package lifecycle;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.WindowManager;

import com.sollavia.appexamlib.exam.ExamManager;

import java.util.HashSet;
import java.util.Set;

/**
 * Made by the Application with its main activity class. Follows the activities: the resumed one
 * gets the keep-screen-on flag while any caller asks for it, and the exam manager hears when the
 * app enters the foreground and the background. While any caller is active a partial wake lock is
 * held.
 */
public class AppLifecycleHelper implements Application.ActivityLifecycleCallbacks {
    /**
     * Overwritten by each constructor call; read through getInstance.
     */
    private static AppLifecycleHelper instance;

    private final Application application;
    private final Class<?> mainActivityClass;
    /**
     * A set, so repeated calls with one key count once: setActive("a", true) twice, then
     * setActive("a", false) once, empties it.
     */
    private final Set<String> activeKeys = new HashSet<>();
    private final Set<String> keepScreenOnKeys = new HashSet<>();
    private Activity currentActivity;
    private PowerManager.WakeLock wakeLock;

    public AppLifecycleHelper(Application application, Class<?> mainActivityClass) {
        this.application = application;
        this.mainActivityClass = mainActivityClass;
        instance = this;
    }

    public static AppLifecycleHelper getInstance() {
        return instance;
    }

    public Application getApplication() {
        return application;
    }

    public Context getContext() {
        return application;
    }

    public Class<?> getMainActivityClass() {
        return mainActivityClass;
    }

    /** Restores the exam manager, then follows the activities. */
    public void start() {
        ExamManager.getInstance().restore();
        application.registerActivityLifecycleCallbacks(this);
    }

    public void setActive(String key, boolean active) {
        if (active) activeKeys.add(key);
        else activeKeys.remove(key);

        // The lock is made and acquired only when the set first becomes non-empty, and released
        // only when it becomes empty again. acquire has no timeout, so the lock stays held until
        // the last key is cleared.
        if (!activeKeys.isEmpty() && wakeLock == null) {
            PowerManager pm = (PowerManager) application.getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AppLifecycleHelper::active");
            wakeLock.acquire();
        } else if (activeKeys.isEmpty() && wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    public void setKeepScreenOn(String key, boolean keepScreenOn) {
        if (keepScreenOn) keepScreenOnKeys.add(key);
        else keepScreenOnKeys.remove(key);
        updateScreenFlag();
    }

    private void updateScreenFlag() {
        // With no resumed activity, nothing is changed now. onActivityResumed applies the current
        // keys when the next activity resumes.
        if (currentActivity == null) return;
        if (keepScreenOnKeys.isEmpty()) {
            currentActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            currentActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Every started activity reports a foreground entry and every stopped one a background
        // entry, one call per activity.
        ExamManager.getInstance().onEnterForeground(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
        updateScreenFlag();
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Clears only when the paused activity is the one recorded, so the pause of a different
        // activity leaves the recorded one.
        if (currentActivity == activity) currentActivity = null;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        ExamManager.getInstance().onEnterBackground(activity);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
