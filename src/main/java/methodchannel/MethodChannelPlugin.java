/*
 * Sets one static handler on the exam method channel. The handler picks the branch by method name,
 * works on the ExamManager singleton or the audio hub, and answers each call once; unknown names
 * get notImplemented. Only start catches exceptions; in the other branches a failure leaves the
 * handler.
 */
package methodchannel;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.json.JSONObject;

import app.activity.host.MainActivity;
import app.plugins.PermissionCallback;

import com.sollavia.appexamlib.exam.ExamManager;

import snore.recorder.SnoreAudioHub;

/**
 * Answers the exam method channel: start (the exam's metadata as a JSON string), getState,
 * finish, cancel, clear, uiFeedback, and the record permission check and request.
 */
public class MethodChannelPlugin {

  private static void handleCall(MethodCall call, MethodChannel.Result reply) {
    ExamManager exam = ExamManager.getInstance();

    switch (call.method) {
      case "start":
        // The argument must be a JSON object in a String. A failed cast or parse, or any exception
        // from start, becomes error "examStart" with the exception text.
        try {
          reply.success(exam.start(new JSONObject((String) call.arguments)));
        } catch (Exception e) {
          reply.error("examStart", e.toString(), null);
        }
        return;

      case "getState":
        reply.success(exam.getExamState().serialize());
        return;

      case "finish":
        reply.success(exam.finish());
        return;

      case "cancel":
        reply.success(exam.cancel());
        return;

      case "clear":
        reply.success(exam.clear());
        return;

      case "uiFeedback":
        // The argument is cast to String; the reply is null once the feedback has been passed on.
        exam.sendUiFeedback((String) call.arguments);
        reply.success(null);
        return;

      case "checkRecordPermission":
        reply.success(SnoreAudioHub.getInstance().checkRecordPermission(MainActivity.getInstance().getDelegate()));
        return;

      case "requestRecordPermission":
        // Nothing answers the reply here: PermissionCallback holds it and answers once the
        // permission request ends.
        SnoreAudioHub.getInstance().requestRecordPermission(MainActivity.getInstance().getDelegate(), new PermissionCallback(reply));
        return;

      default:
        reply.notImplemented();
    }
  }

  public MethodChannelPlugin(BinaryMessenger msg) {
    new MethodChannel(msg, "baselib.sollavia.com.br/exam/methods").setMethodCallHandler(MethodChannelPlugin::handleCall);
  }
}
