/*
 * Registers three event streams on the given messenger. Each stream's handler keeps the listener
 * it makes in onListen in a field, so onCancel can remove that same instance from the shared
 * source. The status stream reads the ExamManager singleton again on every change, so each event
 * carries the state at that moment. The periodic stream sends only a null event as its signal. The
 * audio-level stream passes the hub's result through as either data or an error.
 */
package eventchannel;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;

import com.sollavia.appexamlib.exam.ExamManager;

import snore.recorder.ByteListener;
import snore.recorder.SnoreAudioHub;

/**
 * Streams the exam's state on each status change, an event on each periodic event, and the
 * microphone's audio level bytes while listened to.
 */
public class EventChannelPlugin {

  public EventChannelPlugin(BinaryMessenger msg) {
    new EventChannel(msg, "baselib.sollavia.com.br/exam/status").setStreamHandler(new EventChannel.StreamHandler() {
      private ExamManager.StatusListener listener;

      @Override
      public void onListen(Object arguments, EventChannel.EventSink events) {
        // A new lambda on each listen, so a second listen without a cancel replaces the field and
        // the first listener can no longer be removed here.
        listener = () -> events.success(ExamManager.getInstance().getExamState().serialize());
        ExamManager.getInstance().statusListeners.addListener(listener);
      }

      @Override
      public void onCancel(Object arguments) {
        // Removes by the stored instance and then drops it; a cancel with no listen before it
        // passes null to removeListener.
        ExamManager.getInstance().statusListeners.removeListener(listener);
        listener = null;
      }
    });

    new EventChannel(msg, "baselib.sollavia.com.br/exam/periodic").setStreamHandler(new EventChannel.StreamHandler() {
      private ExamManager.PeriodicListener listener;

      @Override
      public void onListen(Object arguments, EventChannel.EventSink events) {
        // The payload is null; the event itself is the tick.
        listener = () -> events.success(null);
        ExamManager.getInstance().periodicListeners.addListener(listener);
      }

      @Override
      public void onCancel(Object arguments) {
        ExamManager.getInstance().periodicListeners.removeListener(listener);
        listener = null;
      }
    });

    new EventChannel(msg, "baselib.sollavia.com.br/snoring/audio-level").setStreamHandler(new EventChannel.StreamHandler() {
      private ByteListener listener;

      @Override
      public void onListen(Object arguments, EventChannel.EventSink events) {
        // On a failure the buffer is null and the result tells the error.
        listener = (result, buffer) -> {
          // A successful result sends the buffer as it is. Any other result becomes an error with
          // code "record" and the result's error as its message.
          if (result.isSuccess()) events.success(buffer);
          else events.error("record", result.getError(), null);
        };
        // Listens on the hub's shared byte source, so other listeners of the hub go on receiving
        // as well.
        SnoreAudioHub.getInstance().byteSource.addListener(listener);
      }

      @Override
      public void onCancel(Object arguments) {
        SnoreAudioHub.getInstance().byteSource.removeListener(listener);
        listener = null;
      }
    });
  }
}
