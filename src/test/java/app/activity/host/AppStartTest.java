/*
 * Starts the app under Robolectric and checks how it is wired at startup. It then plays the Dart
 * side through Dart: it calls the device and exam method channels, listens to the status and
 * audio-level event channels, and prints the replies. The order matters. The status listener is
 * registered before start so that the start's events reach its list. The exam is cancelled and
 * cleared before the audio check, and the activity is torn down last.
 */
package app.activity.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.ble.MainScheduler;
import app.runtime.RuntimeRegistry;
import com.sollavia.appexamlib.exam.ExamManager;

import io.flutter.plugin.common.EventChannel;
import lifecycle.AppLifecycleHelper;
import snore.device.Microphone;

/** The start: the README's command runs this; it plays the Dart side and prints the replies. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void appStartsAndEachChannelAnswers() throws InterruptedException {
        assertTrue(RuntimeEnvironment.getApplication() instanceof ExamApplication);
        assertEquals(MainActivity.class, AppLifecycleHelper.getInstance().getMainActivityClass());
        assertTrue(RuntimeRegistry.getInstance().createRuntime() instanceof MainScheduler);
        // restore() ran at the start, so the exam directory is known
        assertTrue(ExamManager.getInstance().getExamDirectory().isDirectory());

        Dart dart = new Dart();
        Object permissions = dart.call(Dart.DEVICE, "hasPermissions", null);
        System.out.println("device/methods hasPermissions -> " + permissions);
        assertTrue(permissions instanceof Integer);

        Object state = dart.call(Dart.EXAM, "getState", null);
        System.out.println("exam/methods getState -> " + state);
        assertEquals(0, ((Map<?, ?>) state).get("status"));

        List<Object> status = dart.listen(Dart.STATUS);
        Object started = dart.call(Dart.EXAM, "start", "{\"startParams\": {\"examKey\": \"example\"}}");
        // Posted status events arrive only once the main looper runs, and the last of them must
        // carry status 2.
        Dart.idle();
        System.out.println("exam/methods start -> " + started + "; exam/status -> " + status);
        assertEquals(true, started);
        assertEquals(2, ((Map<?, ?>) status.get(status.size() - 1)).get("status"));

        dart.call(Dart.EXAM, "cancel", null);
        Dart.idle();
        System.out.println("exam/methods clear -> " + dart.call(Dart.EXAM, "clear", null) + "; exam/status -> " + status);

        // the audio level while listened to, from the microphone stand-in
        Microphone mic = Microphone.install();
        List<Object> levels = dart.listen(Dart.AUDIO_LEVEL);
        mic.play(new short[4410]);
        // Waits up to 500 rounds of 10 ms, about 5 s, running the looper each round until a level
        // event arrives.
        for (int i = 0; i < 500 && levels.isEmpty(); i++) {
            Thread.sleep(10);
            Dart.idle();
        }
        System.out.println("snoring/audio-level -> " + levels.size() + " event(s) of " + ((byte[]) levels.get(0)).length + " bytes");
        // A cancel on the same channel name ends the level stream before the activity is
        // destroyed.
        new EventChannel(dart.messenger, Dart.AUDIO_LEVEL).cancel(null);
        dart.activity.pause().stop().destroy();
    }
}
