package app.activity.host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Plays the Dart side on the messenger of a started MainActivity. */
public class Dart {
    public static final String DEVICE = "baselib.sollavia.com.br/device/methods";
    public static final String EXAM = "baselib.sollavia.com.br/exam/methods";
    public static final String STATUS = "baselib.sollavia.com.br/exam/status";
    public static final String PERIODIC = "baselib.sollavia.com.br/exam/periodic";
    public static final String AUDIO_LEVEL = "baselib.sollavia.com.br/snoring/audio-level";

    public final ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
    public final BinaryMessenger messenger = activity.get().getFlutterEngine().getDartExecutor();

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sends a method call; the array's one element becomes the reply when it comes: the value, "error:code" or "notImplemented". */
    public Object[] send(String channel, String method, Object arguments) {
        Object[] reply = {"no reply"};
        new MethodChannel(messenger, channel).invokeMethod(method, arguments, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                reply[0] = result;
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                reply[0] = "error:" + errorCode;
            }

            @Override
            public void notImplemented() {
                reply[0] = "notImplemented";
            }
        });
        return reply;
    }

    /** The reply to a method call; the main looper runs when it is not there at once. */
    public Object call(String channel, String method, Object arguments) {
        Object[] reply = send(channel, method, arguments);
        if ("no reply".equals(reply[0])) idle();
        return reply[0];
    }

    /** Listens to an event channel; the list gets its events ("error:code" for errors). */
    public List<Object> listen(String channel) {
        List<Object> events = new ArrayList<>();
        new EventChannel(messenger, channel).listen(null, new EventChannel.EventSink() {
            @Override
            public void success(Object event) {
                events.add(event);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                events.add("error:" + errorCode);
            }

            @Override
            public void endOfStream() {
                events.add("end");
            }
        });
        return events;
    }
}
